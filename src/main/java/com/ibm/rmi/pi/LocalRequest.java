package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * The portable interceptor points of a call within one ORB.
 */
public class LocalRequest {
    private final com.ibm.CORBA.iiop.ORB orb;
    private final IOR ior;
    private final String operation;
    private final com.ibm.CORBA.iiop.ClientDelegate delegate;
    private final org.omg.CORBA.Object self;

    public LocalRequest(com.ibm.CORBA.iiop.ORB orb, IOR ior, String operation, com.ibm.CORBA.iiop.ClientDelegate delegate,
            org.omg.CORBA.Object self) {
        this.orb = orb;
        this.ior = ior;
        this.operation = operation;
        this.delegate = delegate;
        this.self = self;
    }

    public void runRequestInterceptors1() throws ForwardRequest {
        throw new NO_IMPLEMENT("runRequestInterceptors1 not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public void runRequestInterceptors2() throws ForwardRequest {
        throw new NO_IMPLEMENT("runRequestInterceptors2 not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public void runResponseInterceptors() throws ForwardRequest {
        throw new NO_IMPLEMENT("runResponseInterceptors not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public void setException(Throwable t) {
    }
}
