/*
 * Acts as a server subcontract for services registered under string names. registerService stores
 * a CORBA object under a name. A request whose object key bytes, turned into a String, equal that
 * name is answered with a forward to the object's IOR. No servant is served here: getServant
 * returns null, and creating or destroying object references throws NO_IMPLEMENT.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.ras.ORBRas;

import java.util.Hashtable;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The services published by name (ORB.publishINSService), reached as
 * corbaloc:iiop:host:port/&lt;name&gt;: a request on the name's key is forwarded to the service.
 */
public class INSRegistry implements ServerSubcontract {
    private final com.ibm.rmi.iiop.ORB orb;
    private final Hashtable services = new Hashtable();

    public INSRegistry(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    public void registerService(String name, org.omg.CORBA.Object service) {
        // Registering an existing name replaces the earlier object.
        services.put(name, service);
    }

    public boolean isRegistered(ObjectKey key) {
        // Converts key bytes to a String with the platform default charset; locate uses the same
        // conversion, so both look up the same entry.
        return services.containsKey(new String(key.getBytes()));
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

    /** Forwards the request to the service published under its key (LOCATION_FORWARD). */
    public org.omg.CORBA.portable.OutputStream dispatch(com.ibm.rmi.iiop.ServerRequestImpl request) {
        IOR forward = locate(request.getObjectKeyObject());
        com.ibm.rmi.iiop.Message m = request.getMessage();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, this, "dispatch:52", "Forward to", forward);
        // The reply echoes the request id and GIOP version of the incoming message and carries the
        // located IOR as the forward target.
        return new com.ibm.rmi.iiop.ServerResponseImpl(request,
                new com.ibm.rmi.iiop.ReplyMessage(null, m.getRequestId(), 3, m.getGIOPMajor(), m.getGIOPMinor()), forward, true);
    }

    /** The IOR of the service published under the key. */
    public IOR locate(ObjectKey key) {
        return orb.objectToIOR((org.omg.CORBA.Object) services.get(new String(key.getBytes())));
    }
}
