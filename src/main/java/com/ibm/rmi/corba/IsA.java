/*
 * Answers _is_a: the base Object id always matches, a Servant decides for itself, and any other
 * tie is compared exactly against each entry of ids(tie).
 */
package com.ibm.rmi.corba;

/**
 * _is_a answered from the servant's repository ids.
 */
public class IsA extends SpecialMethod {
    public boolean execute(Object tie, String repositoryId) {
        if ("IDL:omg.org/CORBA/Object:1.0".equals(repositoryId))
            return true;
        if (tie instanceof org.omg.PortableServer.Servant)
            return ((org.omg.PortableServer.Servant) tie)._is_a(repositoryId);
        String[] ids = ids(tie);
        for (int i = 0; i < ids.length; i++)
            if (ids[i].equals(repositoryId))
                return true;
        return false;
    }
}
