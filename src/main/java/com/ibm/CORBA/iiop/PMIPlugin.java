package com.ibm.CORBA.iiop;

/**
 * Told of each request a server connection serves.
 */
public interface PMIPlugin extends Plugin {
    void newRequest();

    void requestCompleted();
}
