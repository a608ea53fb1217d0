package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;

import org.omg.PortableInterceptor.ForwardRequest;

/**
 * The portable interceptor points of a call within one ORB: the client's send_request and the
 * server's receive points before the servant is reached, the server's send points and the
 * client's receive points after.
 */
public class LocalRequest {
    private final com.ibm.CORBA.iiop.ORB orb;
    private final IOR ior;
    private final String operation;
    private final org.omg.CORBA.Object self;
    private final int id;
    private ClientRequestInfoImpl client;
    private ServerRequestInfoImpl server;
    private Throwable outcome;

    public LocalRequest(com.ibm.CORBA.iiop.ORB orb, IOR ior, String operation, com.ibm.CORBA.iiop.ClientDelegate delegate,
            org.omg.CORBA.Object self) {
        this.orb = orb;
        this.ior = ior;
        this.operation = operation;
        this.self = self;
        id = com.ibm.rmi.iiop.ClientRequestImpl.nextRequestId();
    }

    /** send_request, then receive_request_service_contexts. */
    public void runRequestInterceptors1() throws ForwardRequest {
        InterceptorManager im = (InterceptorManager) orb.getInterceptorManager();
        if (im.haveLocalClientInterceptors()) {
            client = new ClientRequestInfoImpl(orb, self, ior, id, operation, true);
            client.sendRequest();
        }
        if (im.haveLocalServerInterceptors()) {
            server = new ServerRequestInfoImpl(orb, ((com.ibm.rmi.Profile) ior.getProfile()).getObjectKeyObject(), id,
                    operation, true, client == null ? null : client.getRequestContexts(null));
            if (!server.receiveServiceContexts())
                server.raise();
        }
    }

    /** receive_request, once the servant is found. */
    public void runRequestInterceptors2() throws ForwardRequest {
        if (server != null && !server.receiveRequest())
            server.raise();
    }

    /** The server's send points, then the client's receive points; throws the outcome they leave. */
    public void runResponseInterceptors() throws ForwardRequest {
        if (server != null) {
            server.send(outcome);
            outcome = server.getOutcome();
        }
        if (client != null)
            client.receive(outcome, server == null ? null : server.getReplyContexts());
        else if (server != null)
            server.raise();
    }

    public void setException(Throwable t) {
        outcome = t;
    }
}
