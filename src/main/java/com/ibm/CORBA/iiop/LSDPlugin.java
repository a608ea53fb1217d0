package com.ibm.CORBA.iiop;

/**
 * Gives a direct IOR to forward a request for the object key to, or null to serve it here.
 */
public interface LSDPlugin extends Plugin {
    IOR getDirectIOR(byte[] objectKey, String remoteHost, int remotePort);
}
