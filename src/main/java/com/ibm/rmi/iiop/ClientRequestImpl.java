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

    public ClientRequestImpl(ORB orb, Connection conn, IOR target, String operation, boolean responseExpected, byte minor) {
        super(orb, conn, (byte) 1, minor);
        request = new RequestMessage(conn.getServiceContexts(target, (byte) 1, minor), nextRequestId(), responseExpected, target,
                conn.getAddressingDisposition(), operation, (byte) 1, minor);
        request.write(this);
        setMessage(request);
    }

    public boolean isOneWay() {
        return !request.isResponseExpected();
    }
}
