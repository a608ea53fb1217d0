package com.ibm.rmi;

/**
 * The root of the ORB classes: the load time and instance number that name an ORB in connection
 * traces, and its transport manager.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB {
    public static final long orbLoadTime = System.currentTimeMillis();

    private static int instanceCount = 0;

    public final int thisInstanceNumber;

    protected ORB() {
        synchronized (ORB.class) {
            thisInstanceNumber = ++instanceCount;
        }
    }

    public abstract com.ibm.CORBA.transport.TransportManager getTransportManager();
}
