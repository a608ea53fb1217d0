package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.UserKey;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Answers other ORBs' requests for this ORB's initial references: "get" (a name, giving the
 * object) and "list" (giving the names), on the bootstrap object key.
 */
public class BootstrapServer implements ServerSubcontract {
    private final com.ibm.CORBA.iiop.ORB orb;

    public BootstrapServer(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    public IOR createObjref(UserKey key, Object servant, Profile profile) {
        throw new NO_IMPLEMENT("createObjref not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public void destroyObjref(Object servant) {
        throw new NO_IMPLEMENT("destroyObjref not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public Object getServant(ObjectKey key) {
        return null;
    }

    public org.omg.CORBA.portable.OutputStream dispatch(com.ibm.rmi.iiop.ServerRequestImpl request) {
        throw new NO_IMPLEMENT("dispatch not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public IOR locate(ObjectKey key) {
        return null;
    }
}
