package com.ibm.rmi.corba;

/**
 * _non_existent answered by the servant: a connected object exists unless its servant says not.
 */
public class NonExistent extends SpecialMethod {
    public boolean execute(Object tie) {
        if (tie instanceof org.omg.PortableServer.Servant)
            return ((org.omg.PortableServer.Servant) tie)._non_existent();
        return false;
    }
}
