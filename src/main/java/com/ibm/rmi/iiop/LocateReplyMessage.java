/*
 * Carries a LocateReply, type 4. The constructor sets the request id and status for sending, and
 * writeFields puts them out. When the message is received, readFields fills in the same fields and
 * then whatever body the status adds.
 */
package com.ibm.rmi.iiop;

import org.omg.CORBA.SystemException;

/**
 * A GIOP LocateReply. Reading it also reads the system exception of LOC_SYSTEM_EXCEPTION and
 * the disposition of LOC_NEEDS_ADDRESSING_MODE.
 */
public class LocateReplyMessage extends Message {
    protected int locateReplyStatus;
    private SystemException systemException;
    private short addressingDisposition;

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
        return systemException;
    }

    public short getAddressingDisposition() {
        return addressingDisposition;
    }

    protected void readFields(IIOPInputStream in) {
        requestId = in.read_ulong();
        locateReplyStatus = in.read_ulong();
        // In GIOP 1.2 the body after the status starts on an 8-byte boundary. The available check
        // skips aligning when nothing follows the status.
        if (minor >= 2 && in.available() > 0)
            in.align(8);
        // Statuses 4 and 5 are the only ones with a body read here. Any other status leaves
        // systemException null and addressingDisposition 0.
        if (locateReplyStatus == 4)
            systemException = readSystemException(in);
        else if (locateReplyStatus == 5)
            addressingDisposition = in.read_short();
    }

    protected void writeFields(IIOPOutputStream out) {
        out.write_ulong(requestId);
        out.write_ulong(locateReplyStatus);
        if (minor >= 2)
            out.align(8);
    }
}
