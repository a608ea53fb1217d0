package com.ibm.CORBA.iiop;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The default server subcontract: exports servants connected to the ORB (ObjectImpl servants
 * with an InvokeHandler, and RMI-IIOP Ties) and dispatches their requests.
 */
public class ServerDelegate implements ServerSubcontract {
    protected final ORB orb;
    protected final int subcontractId;

    public ServerDelegate(ORB orb, int subcontractId) {
        this.orb = orb;
        this.subcontractId = subcontractId;
    }

    public IOR createObjref(UserKey key, Object servant, Profile profile) {
        throw new NO_IMPLEMENT("createObjref not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public void destroyObjref(Object servant) {
        throw new NO_IMPLEMENT("destroyObjref not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public Object getServant(ObjectKey key) {
        throw new NO_IMPLEMENT("getServant not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.portable.OutputStream dispatch(com.ibm.rmi.iiop.ServerRequestImpl request) {
        throw new NO_IMPLEMENT("dispatch not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public IOR locate(ObjectKey key) {
        throw new NO_IMPLEMENT("locate not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    /** Called before a call within the ORB runs on the servant; what it returns goes to doPostinvoke. */
    public Object doPreinvoke(Object tie, String operation) {
        return null;
    }

    public void doPostinvoke(Object tie, String operation, Object servant, Object cookie, Throwable exception) {
    }
}
