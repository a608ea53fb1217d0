package com.ibm.CORBA.iiop;

/**
 * A dynamic (proxy) stub, which wraps the stub that holds the delegate.
 */
public interface DynamicStub {
    org.omg.CORBA.portable.ObjectImpl getStub();
}
