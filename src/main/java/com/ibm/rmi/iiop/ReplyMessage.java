/*
 * Reads and writes the header of a GIOP Reply, whose field order depends on the minor version.
 * Before 1.2 the service contexts come first. From 1.2 they follow the request id and status, and
 * the body is aligned to 8. When the whole reply is in this fragment, reading goes on into the
 * body for the parts the status calls for.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.SystemException;

/**
 * A GIOP Reply. Reading it also reads the system exception of a SYSTEM_EXCEPTION reply, the
 * exception id of a USER_EXCEPTION reply (leaving the stream at it) and the disposition of a
 * NEEDS_ADDRESSING_MODE reply.
 */
public class ReplyMessage extends Message {
    protected ServiceContext[] serviceContexts;
    protected int replyStatus;
    private SystemException systemException;
    private String exceptionId;
    private short addressingDisposition;

    public ReplyMessage(ServiceContext[] serviceContexts, int requestId, int replyStatus, byte major, byte minor) {
        super(major, minor);
        // Message type 1 is Reply in GIOP.
        type = 1;
        this.serviceContexts = serviceContexts;
        this.requestId = requestId;
        this.replyStatus = replyStatus;
    }

    public int getReplyStatus() {
        return replyStatus;
    }

    public SystemException getSystemException() {
        return systemException;
    }

    public String getExceptionId() {
        return exceptionId;
    }

    public short getAddressingDisposition() {
        return addressingDisposition;
    }

    public ServiceContext[] getServiceContexts() {
        return serviceContexts;
    }

    protected void readFields(IIOPInputStream in) {
        if (minor < 2) {
            serviceContexts = readContexts(in);
            requestId = in.read_ulong();
            replyStatus = in.read_ulong();
        } else {
            requestId = in.read_ulong();
            replyStatus = in.read_ulong();
            serviceContexts = readContexts(in);
            // Aligns only when bytes remain, so a reply with no body is not moved past its end.
            if (in.available() > 0)
                in.align(8);
        }
        // A reply with more fragments to follow does not hold its body yet, so the parts that
        // depend on the status are left unread.
        if (!isFragmentToFollow())
            readStatus(in);
    }

    protected void readStatus(IIOPInputStream in) {
        if (replyStatus == 2)
            systemException = readSystemException(in);
        else if (replyStatus == 1) {
            // Saving and restoring the index lets the exception id be known here while the stream
            // still stands at it for whoever reads the user exception.
            int at = in.index;
            exceptionId = in.read_string();
            in.index = at;
        } else if (replyStatus == 5)
            addressingDisposition = in.read_short();
    }

    protected void writeFields(IIOPOutputStream out) {
        if (minor < 2) {
            writeContexts(out, serviceContexts);
            out.write_ulong(requestId);
            out.write_ulong(replyStatus);
        } else {
            out.write_ulong(requestId);
            out.write_ulong(replyStatus);
            writeContexts(out, serviceContexts);
            out.align(8);
        }
    }
}
