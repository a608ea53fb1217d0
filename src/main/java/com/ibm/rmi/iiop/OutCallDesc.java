/*
 * Carries one outgoing call's outcome under the object's lock. complete or exception stores the
 * outcome and wakes every thread in waitForResponse, which then reads getStream or getException.
 */
package com.ibm.rmi.iiop;

import org.omg.CORBA.SystemException;

/**
 * An outgoing call waiting for its reply: the reply stream or the exception that ended it.
 */
public class OutCallDesc {
    private boolean received = false;
    private IIOPInputStream stream = null;
    private SystemException exception = null;

    public synchronized boolean alreadyReceived() {
        return received;
    }

    public synchronized void setReceived() {
        received = true;
    }

    public synchronized void complete(IIOPInputStream in) {
        stream = in;
        notifyAll();
    }

    public synchronized void exception(SystemException e) {
        exception = e;
        notifyAll();
    }

    public synchronized SystemException getException() {
        return exception;
    }

    public synchronized IIOPInputStream getStream() {
        return stream;
    }

    /**
     * Loops until either one is set, so an early wakeup waits again.
     */
    public synchronized void waitForResponse() throws InterruptedException {
        while (stream == null && exception == null)
            wait();
    }

    /**
     * Waits once at most, so it may return with both still null; callers must check.
     */
    public synchronized void waitForResponse(long timeout) throws InterruptedException {
        if (stream == null && exception == null)
            wait(timeout);
    }
}
