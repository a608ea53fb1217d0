package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;

/**
 * The reply a server sends to a request: the reply header, then the forward IOR of a location
 * forward or what the servant writes.
 */
public class ServerResponseImpl extends IIOPOutputStream {
    protected ServerRequestImpl request;
    protected ReplyMessage reply;

    public ServerResponseImpl(ServerRequestImpl request, ReplyMessage reply, IOR forward, boolean isLocationForward) {
        super(request.getConnection().getORB(), request.getConnection(), reply.getGIOPMajor(), reply.getGIOPMinor());
        this.request = request;
        this.reply = reply;
        com.ibm.CORBA.iiop.ServiceContext[] sc = reply.serviceContexts;
        if (sc != null) { // the initial reply contexts: the client learns this ORB's version too
            reply.serviceContexts = new com.ibm.CORBA.iiop.ServiceContext[sc.length + 1];
            System.arraycopy(sc, 0, reply.serviceContexts, 0, sc.length);
            reply.serviceContexts[sc.length] = getConnection().getORB().getPartnerServiceCtx();
        }
        reply.write(this);
        setMessage(reply);
        if (forward != null)
            forward.write(this);
    }

    /** True when the reply carries the connection's initial reply contexts. */
    public boolean replyHasInitialContexts() {
        return reply.getServiceContexts() != null;
    }
}
