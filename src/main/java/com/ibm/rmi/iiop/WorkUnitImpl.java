package com.ibm.rmi.iiop;

import com.ibm.rmi.RequestHandler;

/**
 * Serves one request or locate request on a thread of the thread pool.
 */
public class WorkUnitImpl implements Runnable {
    private final RequestHandler handler;
    private final Connection connection;
    private final IIOPInputStream in;

    public WorkUnitImpl(RequestHandler handler, Connection connection, IIOPInputStream in) {
        this.handler = handler;
        this.connection = connection;
        this.in = in;
    }

    public void run() {
        connection.doWork(handler, in);
    }
}
