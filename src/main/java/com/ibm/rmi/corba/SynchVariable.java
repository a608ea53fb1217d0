package com.ibm.rmi.corba;

/**
 * A flag to wait on; set, reset and read under its own monitor.
 */
public class SynchVariable {
    private boolean value = false;

    public synchronized void set() {
        value = true;
    }

    public synchronized void reset() {
        value = false;
    }

    public synchronized boolean value() {
        return value;
    }
}
