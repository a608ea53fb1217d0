package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.SystemException;

/**
 * A GIOP Reply.
 */
public class ReplyMessage extends Message {
    protected ServiceContext[] serviceContexts;
    protected int replyStatus;

    public ReplyMessage(ServiceContext[] serviceContexts, int requestId, int replyStatus, byte major, byte minor) {
        super(major, minor);
        type = 1;
        this.serviceContexts = serviceContexts;
        this.requestId = requestId;
        this.replyStatus = replyStatus;
    }

    public int getReplyStatus() {
        return replyStatus;
    }

    public SystemException getSystemException() {
        throw new org.omg.CORBA.NO_IMPLEMENT("getSystemException not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public String getExceptionId() {
        throw new org.omg.CORBA.NO_IMPLEMENT("getExceptionId not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }
}
