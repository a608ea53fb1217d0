package com.ibm.rmi.iiop;

/**
 * A message of a GIOP version above the ORB's maximum arrived.
 */
public class GIOPVersionException extends Exception {
    public GIOPVersionException(String version) {
        super("Unsupported GIOP version " + version);
    }
}
