package com.ibm.rmi.corba;

/**
 * Runs a deferred request on its own thread; when notifyORB is set, tells the ORB when the
 * response has come (for get_next_response).
 */
public class AsynchInvoke implements Runnable {
    private final ORB orb;
    private final RequestImpl request;
    private final boolean notifyORB;

    public AsynchInvoke(ORB orb, RequestImpl request, boolean notifyORB) {
        this.orb = orb;
        this.request = request;
        this.notifyORB = notifyORB;
        request.deferred();
    }

    public void run() {
        try {
            request.call(true);
        } finally {
            request.completed();
            if (notifyORB) {
                orb.notifyResponse();
            }
        }
    }
}
