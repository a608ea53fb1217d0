package com.ibm.rmi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;

/**
 * Serves the requests and locate requests that arrive on a connection.
 */
public interface RequestHandler {
    /** The reply to send, or null for a one-way request. */
    org.omg.CORBA.portable.OutputStream process(com.ibm.rmi.iiop.ServerRequestImpl request);

    /** Null when the object is here, else the IOR to forward to. */
    IOR locate(ObjectKey key);
}
