package com.ibm.rmi.iiop;

import org.omg.CORBA.SystemException;

/**
 * A GIOP LocateReply.
 */
public class LocateReplyMessage extends Message {
    protected int locateReplyStatus;

    public LocateReplyMessage(int requestId, int locateReplyStatus, byte major, byte minor) {
        super(major, minor);
        type = 4;
        this.requestId = requestId;
        this.locateReplyStatus = locateReplyStatus;
    }

    public int getLocateReplyStatus() {
        return locateReplyStatus;
    }

    public SystemException getSystemException() {
        throw new org.omg.CORBA.NO_IMPLEMENT("getSystemException not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public short getAddressingDisposition() {
        throw new org.omg.CORBA.NO_IMPLEMENT("getAddressingDisposition not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }
}
