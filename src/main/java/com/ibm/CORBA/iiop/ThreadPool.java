package com.ibm.CORBA.iiop;

/**
 * The plugin that runs the work of served requests.
 */
public interface ThreadPool extends Plugin {
    void startWorkerThread(Runnable work);

    void cleanup();
}
