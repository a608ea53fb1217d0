package com.ibm.rmi.poa;

/**
 * Thrown by POAImpl.getServant when the POA has been destroyed meanwhile, so the caller looks the
 * POA up again.
 */
public class POADestroyed extends Exception {
    public POADestroyed() {
        super();
    }

    public POADestroyed(String msg) {
        super(msg);
    }
}
