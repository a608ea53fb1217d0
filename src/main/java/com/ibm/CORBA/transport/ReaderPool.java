package com.ibm.CORBA.transport;

/**
 * The plugin that runs the readers of the ORB's connections. A reader runs until its connection
 * closes.
 */
public interface ReaderPool extends com.ibm.CORBA.iiop.Plugin {
    void startReader(Runnable reader);
}
