/*
 * Routes each incoming request or locate request to the server subcontract that the ORB's
 * subcontract registry holds for its object key. When no subcontract matches, it raises
 * OBJECT_NOT_EXIST. The class is its own request handler.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerSubcontract;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;

/**
 * The server end of GIOP: hands each request to the server subcontract of its object key.
 */
public class ServerGIOP implements RequestHandler {
    private final com.ibm.rmi.iiop.ORB orb;

    public ServerGIOP(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    public RequestHandler getRequestHandler() {
        return this;
    }

    private ServerSubcontract subcontract(ObjectKey key) {
        ServerSubcontract ss = orb.getSubcontractRegistry().getServerSubcontract(key);
        if (ss == null)
            throw new OBJECT_NOT_EXIST("No object for " + key, 1229126658, CompletionStatus.COMPLETED_NO);
        return ss;
    }

    public org.omg.CORBA.portable.OutputStream process(com.ibm.rmi.iiop.ServerRequestImpl request) {
        // A request that already carries an exception gets a system-exception reply, and no
        // subcontract is looked up.
        if (request.hasException())
            return request.createSystemExceptionResponse(null);
        org.omg.CORBA.portable.OutputStream out = subcontract(request.getObjectKeyObject()).dispatch(request);
        // A null reply marks a one-way request. endOneWay is called, and null is returned so that
        // no reply is sent.
        if (out == null)
            request.endOneWay();
        return out;
    }

    public IOR locate(ObjectKey key) {
        return subcontract(key).locate(key);
    }
}
