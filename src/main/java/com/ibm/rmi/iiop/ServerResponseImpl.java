package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;

/**
 * The reply a server sends to a request.
 */
public class ServerResponseImpl extends IIOPOutputStream {
    protected ServerRequestImpl request;
    protected ReplyMessage reply;

    public ServerResponseImpl(ServerRequestImpl request, ReplyMessage reply, IOR forward, boolean isLocationForward) {
        super(request.getConnection().getORB(), request.getConnection(), reply.getGIOPMajor(), reply.getGIOPMinor());
        this.request = request;
        this.reply = reply;
    }

    /** True when the reply carries the connection's initial reply contexts. */
    public boolean replyHasInitialContexts() {
        throw new org.omg.CORBA.NO_IMPLEMENT("replyHasInitialContexts not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }
}
