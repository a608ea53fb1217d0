package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;

/**
 * A request this ORB sends: the request header with the connection's service contexts, then
 * the arguments the stub writes.
 */
public class ClientRequestImpl extends IIOPOutputStream implements com.ibm.CORBA.iiop.ClientRequest {
    private static int lastRequestId = 0;

    private final RequestMessage request;

    public static synchronized int nextRequestId() {
        return ++lastRequestId;
    }

    /** The portable interceptors' view of the request; null when the ORB has no client interceptors. */
    public final com.ibm.rmi.pi.ClientRequestInfoImpl pi;

    public ClientRequestImpl(ORB orb, Connection conn, IOR target, String operation, boolean responseExpected, byte minor,
            com.ibm.rmi.pi.ClientRequestInfoImpl pi) {
        super(orb, conn, (byte) 1, minor);
        this.pi = pi;
        com.ibm.CORBA.iiop.ServiceContext[] sc = conn.getServiceContexts(target, (byte) 1, minor);
        request = new RequestMessage(pi == null ? sc : pi.getRequestContexts(sc), pi == null ? nextRequestId() : pi.request_id(),
                responseExpected, target, conn.getAddressingDisposition(), operation, (byte) 1, minor);
        request.write(this);
        setMessage(request);
    }

    /** Sends a CancelRequest: the reply to this request is no longer awaited. */
    public void cancel() {
        Message m = new Message(major, (byte) giopMinor);
        m.type = 2;
        m.requestId = request.getRequestId();
        IIOPOutputStream os = new IIOPOutputStream(orb, conn, major, (byte) giopMinor);
        m.write(os);
        os.setMessage(m);
        conn.send(os, true);
    }

    public boolean isOneWay() {
        return !request.isResponseExpected();
    }
}
