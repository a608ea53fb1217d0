package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ObjectKey;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * A request received by the server: the input stream of its arguments and the ResponseHandler
 * that makes its reply.
 */
public class ServerRequestImpl extends IIOPInputStream implements ResponseHandler {
    public ServerRequestImpl(Connection conn, byte[] buf, RequestMessage message, int offset) {
        super(conn, buf, message, offset);
    }

    public ObjectKey getObjectKeyObject() {
        return ((RequestMessage) message).getObjectKeyObject();
    }

    public String getOperation() {
        return ((RequestMessage) message).getOperation();
    }

    public void runInterceptors() {
    }

    public OutputStream createNeedsAddressingMode(short addressingDisposition) {
        throw new org.omg.CORBA.NO_IMPLEMENT("createNeedsAddressingMode not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public boolean hasException() {
        return false;
    }

    public boolean isOneWay() {
        throw new org.omg.CORBA.NO_IMPLEMENT("isOneWay not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public OutputStream createDummyExceptionResponse(SystemException ex) {
        throw new org.omg.CORBA.NO_IMPLEMENT("createDummyExceptionResponse not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public OutputStream createSystemExceptionResponse(SystemException ex) {
        throw new org.omg.CORBA.NO_IMPLEMENT("createSystemExceptionResponse not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public OutputStream createReply() {
        throw new org.omg.CORBA.NO_IMPLEMENT("createReply not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public OutputStream createExceptionReply() {
        throw new org.omg.CORBA.NO_IMPLEMENT("createExceptionReply not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }
}
