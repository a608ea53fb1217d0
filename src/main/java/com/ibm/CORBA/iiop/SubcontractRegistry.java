package com.ibm.CORBA.iiop;

/**
 * Finds the server subcontract of an object key, and the client delegate of an IOR.
 */
public interface SubcontractRegistry {
    void registerDefaultSubcontracts();

    ServerSubcontract getServerSubcontract(int id);

    ServerSubcontract getServerSubcontract(ObjectKey key);

    /** Makes the client delegate for a reference to the object of the IOR. */
    ClientSubcontract getClientSubcontract(IOR ior);
}
