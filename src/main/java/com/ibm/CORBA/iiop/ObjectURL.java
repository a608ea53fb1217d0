package com.ibm.CORBA.iiop;

/**
 * A string that names an object: an IOR, corbaloc or corbaname.
 */
public interface ObjectURL {
    boolean isIOR();
}
