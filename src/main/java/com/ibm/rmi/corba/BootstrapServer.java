package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Answers other ORBs' requests for this ORB's initial references: "get" (a name, giving the
 * object or nil) and "list" (giving the names), on the bootstrap object key: what is registered
 * in this ORB, but for LocalObjects (RootPOA, POACurrent, ...).
 * <p>
 * It is served on the ORB's one listener, at the key "INIT": an ORB that other ORBs are to
 * bootstrap from sets its ListenerPort to the BootstrapPort they use. No second listener is
 * opened, so no ORB binds its BootstrapPort (2809 by default) unasked.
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
        String op = request.getOperation();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, this, "dispatch:45", "Bootstrap request", op);
        InitialReferenceClient refs = orb.initialReferenceClient;
        org.omg.CORBA.portable.OutputStream out;
        if (op.equals("get")) {
            org.omg.CORBA.Object obj = refs.resolve_registered(request.read_string());
            out = request.createReply();
            out.write_Object(obj);
        } else if (op.equals("list")) {
            String[] names = refs.list_registered_services();
            out = request.createReply();
            out.write_ulong(names.length);
            for (int i = 0; i < names.length; i++)
                out.write_string(names[i]);
        } else
            throw new BAD_OPERATION(op, 0, CompletionStatus.COMPLETED_NO);
        return out;
    }

    public IOR locate(ObjectKey key) {
        return null;
    }
}
