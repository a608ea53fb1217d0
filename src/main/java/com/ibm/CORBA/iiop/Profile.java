package com.ibm.CORBA.iiop;

/**
 * The IIOP profile of an IOR.
 */
public interface Profile {
    String getHost();

    int getPort();

    ObjectKey getObjectKeyObject();
}
