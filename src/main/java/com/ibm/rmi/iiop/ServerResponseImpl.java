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
