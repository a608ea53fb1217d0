package com.ibm.CORBA.iiop;

/**
 * The ServantObject of a call within one ORB, with what ClientDelegate keeps during the call.
 */
public class ServantObject extends org.omg.CORBA.portable.ServantObject {
    /** The object that holds the delegate: the servant itself, or the Tie's stub object. */
    public Object tie;

    /** The proxy call that was current when this one began; restored afterwards. */
    public ServantObject previousProxy;

    /** The com.ibm.rmi.pi.LocalRequest of the call, when interceptors run. */
    public Object localRequest;

    /** The servant that the call reaches, also when servant is a proxy for it. */
    public Object target;

    /** True when servant is a proxy made for the caller. */
    public boolean byProxy;

    /** True when the servant is not of the type the caller expected. */
    public boolean typeMismatch;
}
