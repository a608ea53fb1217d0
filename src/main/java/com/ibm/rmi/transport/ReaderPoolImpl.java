package com.ibm.rmi.transport;

import com.ibm.CORBA.transport.ReaderPool;

/**
 * The default reader pool: a daemon thread for each connection's reader.
 */
public class ReaderPoolImpl implements ReaderPool {
    private int count = 0;

    public void startReader(Runnable reader) {
        Thread t;
        synchronized (this) {
            t = new Thread(reader, "ORB reader " + (++count));
        }
        t.setDaemon(true);
        t.start();
    }
}
