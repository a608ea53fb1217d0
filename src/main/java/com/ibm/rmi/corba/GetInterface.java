package com.ibm.rmi.corba;

/**
 * _interface: this ORB has no interface repository, so there is no InterfaceDef to give.
 */
public class GetInterface extends SpecialMethod {
    public org.omg.CORBA.Object execute(Object tie) {
        return null;
    }
}
