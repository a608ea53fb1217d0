package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.util.Utility;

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
        return message.getObjectKeyObject();
    }

    public String getOperation() {
        return ((RequestMessage) message).getOperation();
    }

    public int getRequestId() {
        return message.getRequestId();
    }

    /** The service context of the request with the id, or null. */
    public ServiceContext getServiceContext(int id) {
        ServiceContext[] sc = ((RequestMessage) message).getServiceContexts();
        for (int i = 0; i < sc.length; i++)
            if (sc[i].getId() == id)
                return sc[i];
        return null;
    }

    public void runInterceptors() {
    }

    public boolean hasException() {
        return false;
    }

    public boolean isOneWay() {
        return !((RequestMessage) message).isResponseExpected();
    }

    private ServerResponseImpl reply(int status) {
        return new ServerResponseImpl(this, new ReplyMessage(conn.getServiceContextReplyList(), message.getRequestId(), status,
                message.getGIOPMajor(), message.getGIOPMinor()), null, false);
    }

    public OutputStream createReply() {
        return reply(0);
    }

    public OutputStream createExceptionReply() {
        return reply(1);
    }

    public OutputStream createSystemExceptionResponse(SystemException ex) {
        OutputStream out = reply(2);
        Utility.writeSystemException(ex, out);
        return out;
    }

    public OutputStream createDummyExceptionResponse(SystemException ex) {
        return createSystemExceptionResponse(ex);
    }

    public OutputStream createNeedsAddressingMode(short addressingDisposition) {
        OutputStream out = reply(5);
        out.write_short(addressingDisposition);
        return out;
    }
}
