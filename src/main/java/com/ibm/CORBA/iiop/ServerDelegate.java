package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.GetInterface;
import com.ibm.rmi.corba.IsA;
import com.ibm.rmi.corba.NonExistent;
import com.ibm.rmi.corba.SpecialMethod;

import java.util.Hashtable;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * The default server subcontract: exports servants connected to the ORB (ObjectImpl servants
 * with an InvokeHandler, and RMI-IIOP Ties) and dispatches their requests.
 */
public class ServerDelegate implements ServerSubcontract {
    protected final ORB orb;
    protected final int subcontractId;
    /** The exported servants by object key. */
    private final Hashtable servants = new Hashtable();
    private int lastKey = 0;

    public ServerDelegate(ORB orb, int subcontractId) {
        this.orb = orb;
        this.subcontractId = subcontractId;
    }

    /** The object that holds the delegate: a Tie's stub object, else the servant. */
    private static ObjectImpl objectOf(Object servant) {
        return (ObjectImpl) (servant instanceof Tie ? ((Tie) servant).thisObject() : servant);
    }

    /**
     * Exports the servant under the user key (a new one when null) and sets its delegate. A null
     * profile makes a headless IOR (client callbacks).
     */
    public IOR createObjref(UserKey key, Object servant, Profile profile) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "createObjref:48", servant.getClass().getName());
        byte[] userKey;
        if (key != null)
            userKey = key.getBytes();
        else
            synchronized (this) {
                int n = ++lastKey;
                userKey = new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n };
            }
        ObjectKey objectKey = new ObjectKey(subcontractId, orb.getTransientServerId(), null, userKey);
        ObjectImpl obj = objectOf(servant);
        String[] ids = obj._ids();
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb, ids.length > 0 ? ids[0] : "", profile == null ? null : profile.getHost(),
                profile == null ? 0 : profile.getPort(), objectKey, null);
        servants.put(objectKey, servant);
        ClientDelegate cd = new ClientDelegate();
        cd.setOrb(orb, ior, servant, this);
        if (profile == null)
            cd.unmarshal(ior); // a headless export (client callbacks) marshals its own IOR
        obj._set_delegate(cd);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "createObjref:66", ior);
        return ior;
    }

    /** Drops the servant; later calls on it give OBJECT_NOT_EXIST. */
    public void destroyObjref(Object servant) {
        ClientDelegate cd = (ClientDelegate) objectOf(servant)._get_delegate();
        servants.remove(cd.marshal().getProfile().getObjectKeyObject());
        cd.unexport();
    }

    /** The servant exported under the key, for keys of this ORB only. */
    public Object getServant(ObjectKey key) {
        return key.getServerId() == orb.getTransientServerId() ? servants.get(key) : null;
    }

    public OutputStream dispatch(com.ibm.rmi.iiop.ServerRequestImpl request) {
        Object servant = getServant(request.getObjectKeyObject());
        if (servant == null)
            throw new OBJECT_NOT_EXIST("No servant for " + request.getObjectKeyObject(), 1229126660, CompletionStatus.COMPLETED_NO);
        return invoke(servant, request);
    }

    /**
     * Serves the request on the servant (an ObjectImpl, a Tie or a POA Servant): _is_a,
     * _non_existent and _interface through SpecialMethod, else the servant's _invoke. Returns the
     * reply, null for a one-way request.
     */
    public static OutputStream invoke(Object servant, com.ibm.rmi.iiop.ServerRequestImpl request) {
        String op = request.getOperation();
        SpecialMethod sm = SpecialMethod.getSpecialMethod(op);
        OutputStream out;
        if (sm instanceof IsA) {
            String id = request.read_string();
            out = request.createReply();
            out.write_boolean(((IsA) sm).execute(servant, id));
        } else if (sm instanceof NonExistent) {
            out = request.createReply();
            out.write_boolean(((NonExistent) sm).execute(servant));
        } else if (sm instanceof GetInterface) {
            out = request.createReply();
            out.write_Object(((GetInterface) sm).execute(servant));
        } else
            out = ((InvokeHandler) servant)._invoke(op, request, request);
        return request.isOneWay() ? null : out;
    }

    /** Null when the object is here; OBJECT_NOT_EXIST when it is not. */
    public IOR locate(ObjectKey key) {
        if (getServant(key) == null)
            throw new OBJECT_NOT_EXIST("No servant for " + key, 1229126660, CompletionStatus.COMPLETED_NO);
        return null;
    }

    /** Called before a call within the ORB runs on the servant; what it returns goes to doPostinvoke. */
    public Object doPreinvoke(Object tie, String operation) {
        return null;
    }

    public void doPostinvoke(Object tie, String operation, Object servant, Object cookie, Throwable exception) {
    }
}
