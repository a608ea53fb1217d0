package com.ibm.CORBA.iiop;

/**
 * An LSDPlugin that takes the parsed object key.
 */
public interface LSDPlugin_02 extends LSDPlugin {
    IOR getDirectIOR(ObjectKey objectKey, String remoteHost, int remotePort);
}
