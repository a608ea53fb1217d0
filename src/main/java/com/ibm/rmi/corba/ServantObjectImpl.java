package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServantObject;

/**
 * The ServantObject of a servant connected in this ORB. The one a delegate keeps counts the calls
 * in progress; the one made for each call points at it as its base.
 */
public class ServantObjectImpl extends ServantObject {
    /** True when the server delegate's doPreinvoke ran for the call. */
    public boolean preinvoked = false;

    /** What doPreinvoke returned, for doPostinvoke. */
    public Object cookie = null;

    /** The servant object whose counter the call raised. */
    public ServantObjectImpl baseServantObject;

    private int requestCount = 0;

    private final com.ibm.CORBA.iiop.ORB orb;

    public ServantObjectImpl(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
        this.baseServantObject = this;
    }

    public ServantObjectImpl(com.ibm.CORBA.iiop.ORB orb, ServantObjectImpl base) {
        this.orb = orb;
        this.baseServantObject = base;
        if (base != null) {
            this.tie = base.tie;
            this.servant = base.servant;
        }
    }

    public synchronized int requestCount() {
        return requestCount;
    }

    public synchronized int incrementRequestCounter() {
        return ++requestCount;
    }

    public synchronized int decrementRequestCounter() {
        return --requestCount;
    }
}
