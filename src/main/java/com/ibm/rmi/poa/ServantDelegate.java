package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.UserException;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.portable.Delegate;

/**
 * What ties the POAs to their ORB: the delegate of every servant they serve, and the server
 * subcontract (id 2) that dispatches the requests for POA object keys.
 */
public class ServantDelegate implements Delegate, ServerSubcontract {
    private final com.ibm.CORBA.iiop.ORB orb;
    POAImpl root;

    ServantDelegate(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    /** The delegate the ORB gives servants (ORB.set_delegate). */
    public static Delegate get(com.ibm.CORBA.iiop.ORB orb) {
        return (ServantDelegate) orb.getSubcontractRegistry().getServerSubcontract(2);
    }

    // org.omg.PortableServer.portable.Delegate

    public org.omg.CORBA.ORB orb(Servant self) {
        return orb;
    }

    /**
     * The reference of the call the thread serves on the servant; outside one, what
     * servant_to_reference of its default POA gives (which may activate it implicitly).
     */
    public org.omg.CORBA.Object this_object(Servant self) {
        Object[] call = POACurrent.top(self);
        if (call != null)
            return ((POAImpl) call[0]).reference((byte[]) call[1], self);
        try {
            return self._default_POA().servant_to_reference(self);
        } catch (UserException e) {
            throw new OBJ_ADAPTER(e.toString(), 1330446346, CompletionStatus.COMPLETED_NO);
        }
    }

    public POA poa(Servant self) {
        return (POA) current(self)[0];
    }

    public byte[] object_id(Servant self) {
        return (byte[]) current(self)[1];
    }

    /** _poa and _object_id are only known during a call on the servant. */
    private static Object[] current(Servant self) {
        Object[] call = POACurrent.top(self);
        if (call == null)
            throw new OBJ_ADAPTER("Not in a call on the servant", 1330446346, CompletionStatus.COMPLETED_NO);
        return call;
    }

    public POA default_POA(Servant self) {
        return root;
    }

    public boolean is_a(Servant self, String repositoryId) {
        Object[] call = POACurrent.top(self);
        String[] ids = call == null ? self._all_interfaces(null, null)
                : self._all_interfaces((POA) call[0], (byte[]) call[1]);
        for (int i = 0; i < ids.length; i++)
            if (ids[i].equals(repositoryId))
                return true;
        return "IDL:omg.org/CORBA/Object:1.0".equals(repositoryId);
    }

    /** A servant that serves requests exists. */
    public boolean non_existent(Servant self) {
        return false;
    }

    /** There is no interface repository. */
    public org.omg.CORBA.Object get_interface_def(Servant self) {
        return null;
    }

    // ServerSubcontract

    public IOR createObjref(UserKey key, Object servant, Profile profile) {
        throw new NO_IMPLEMENT("createObjref not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public void destroyObjref(Object servant) {
        throw new NO_IMPLEMENT("destroyObjref not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    /**
     * The servant active in the key's POA under its object id, or null (as for keys of another
     * ORB); OBJECT_NOT_EXIST without the POA.
     */
    public Object getServant(ObjectKey key) {
        if (key.getServerId() != orb.getTransientServerId())
            return null;
        return POAImpl.getPOA(orb, key.getPOAName()).activeServant(key.getUserKeyObject().getBytes());
    }

    /**
     * Serves a remote request through the key's POA, as GenericPOAClientSC does a call within the
     * ORB: a POA destroyed meanwhile is looked up again; a servant manager's ForwardRequest gives a
     * LOCATION_FORWARD reply.
     */
    public org.omg.CORBA.portable.OutputStream dispatch(com.ibm.rmi.iiop.ServerRequestImpl request) {
        ObjectKey key = request.getObjectKeyObject();
        byte[] id = key.getUserKeyObject().getBytes();
        String op = request.getOperation();
        while (true) {
            POAImpl poa = POAImpl.getPOA(orb, key.getPOAName());
            CookieHolder cookie = new CookieHolder();
            Servant servant = null;
            try {
                servant = poa.getServant(id, cookie, op);
                return ServerDelegate.invoke(servant, request);
            } catch (POADestroyed e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "dispatch:138", e);
            } catch (ForwardRequest e) {
                return request.createLocationForward(e.forward_reference);
            } finally {
                poa.postInvoke(servant, id, cookie, op);
            }
        }
    }

    /**
     * Null when the key's POA has a servant for the object (a servant locator is asked for the
     * operation "_locate"), the IOR its servant manager forwards to; else the POA's exception.
     */
    public IOR locate(ObjectKey key) {
        byte[] id = key.getUserKeyObject().getBytes();
        POAImpl poa = POAImpl.getPOA(orb, key.getPOAName());
        CookieHolder cookie = new CookieHolder();
        Servant servant = null;
        try {
            servant = poa.getServant(id, cookie, "_locate");
            return null;
        } catch (POADestroyed e) {
            return locate(key);
        } catch (ForwardRequest e) {
            return orb.objectToIOR(e.forward_reference);
        } finally {
            poa.postInvoke(servant, id, cookie, "_locate");
        }
    }
}
