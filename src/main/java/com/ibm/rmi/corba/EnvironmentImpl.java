package com.ibm.rmi.corba;

import org.omg.CORBA.Environment;

/**
 * Holds the exception a dynamic request ended with.
 */
public class EnvironmentImpl extends Environment {
    private Exception exception = null;

    public Exception exception() {
        return exception;
    }

    public void exception(Exception e) {
        exception = e;
    }

    public void clear() {
        exception = null;
    }
}
