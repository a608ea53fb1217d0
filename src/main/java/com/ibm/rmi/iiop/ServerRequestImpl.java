package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableInterceptor.ForwardRequest;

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

    /** The portable interceptors' view of the request; null when the ORB has no server interceptors. */
    private com.ibm.rmi.pi.ServerRequestInfoImpl pi;

    public void runInterceptors() {
        pi = com.ibm.rmi.pi.ServerRequestInfoImpl.receive(this);
    }

    /** True when an interceptor ended the request before dispatch (createSystemExceptionResponse(null) answers it). */
    public boolean hasException() {
        return pi != null && pi.getOutcome() != null;
    }

    /** A one-way request was served: its interceptors' send points run as for a reply. */
    public void endOneWay() {
        if (pi != null)
            pi.send(null);
    }

    public boolean isOneWay() {
        return !((RequestMessage) message).isResponseExpected();
    }

    /** ex: the system exception of status 2, the ForwardRequest of status 3. */
    private OutputStream reply(int status, Exception ex) {
        if (pi != null && status != 5)
            return pi.reply(this, status, ex);
        IOR forward = status == 3 ? conn.getORB().objectToIOR(((ForwardRequest) ex).forward) : null;
        return new ServerResponseImpl(this, new ReplyMessage(conn.getServiceContextReplyList(), message.getRequestId(), status,
                message.getGIOPMajor(), message.getGIOPMinor()), forward, forward != null);
    }

    /** A LOCATION_FORWARD reply to the object. */
    public OutputStream createLocationForward(org.omg.CORBA.Object forward) {
        return reply(3, new ForwardRequest(forward));
    }

    public OutputStream createReply() {
        return reply(0, null);
    }

    public OutputStream createExceptionReply() {
        return reply(1, null);
    }

    /** With ex null: the reply for the outcome the interceptors left (see hasException). */
    public OutputStream createSystemExceptionResponse(SystemException ex) {
        OutputStream out = reply(2, ex);
        if (pi == null)
            Utility.writeSystemException(ex, out);
        return out;
    }

    public OutputStream createDummyExceptionResponse(SystemException ex) {
        return createSystemExceptionResponse(ex);
    }

    public OutputStream createNeedsAddressingMode(short addressingDisposition) {
        OutputStream out = reply(5, null);
        out.write_short(addressingDisposition);
        return out;
    }
}
