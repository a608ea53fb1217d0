package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.ras.ORBRas;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * Client delegate for objects reached through a POA. The locality result, the POA and the object
 * id are each worked out once from the located IOR's profile and then cached here.
 */
public class GenericPOAClientSC extends ClientDelegate {

    //
    // These variables are used to improve performance once we know this
    // is a local ClientSC.
    //
    private boolean checkedIsLocal;
    private boolean isLocal;
    private POAImpl poaimpl;
    private UserKey objId;
    private IOR checkedIOR;

    /**
     * Locality is computed on the first call only, and again when a forward has moved locatedIOR;
     * other calls return the cached answer.
     */
    public boolean is_local(org.omg.CORBA.Object servant) {
        if (!checkedIsLocal || checkedIOR != locatedIOR) {
            checkedIOR = locatedIOR;
            poaimpl = null;
            objId = null;
            isLocal = isLocal(servant);
            checkedIsLocal = true;
        }
        return isLocal;
    }

    /**
     * Local only when the located profile's host matches this ORB's server host and its object
     * key, a POA's, has this ORB's transient server id.
     */
    private boolean isLocal(org.omg.CORBA.Object servant)
    {
        Profile profile = locatedIOR.getProfile();
        if (profile.getHost().equals(orb.getORBServerHost())) {
            ObjectKey key = profile.getObjectKeyObject();
            if (key.getServerId() == ((ORB) orb).getTransientServerId() && key.getPOAName() != null) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public ObjectKey getObjectKeyObject() {
        return ior.getProfile().getObjectKeyObject();
    }

    /**
     * @see com.ibm.CORBA.iiop.ClientDelegate#getServantObject()
     */
    protected ServantObject getServantObject() {
        return new POAServantObject((ORB) orb);
    }

    /**
     * Fills the servant object with the operation, object id, a fresh cookie holder and the POA.
     * returnLocalServant later passes the same values to postInvoke and returnServant. A servant
     * manager's forward moves locatedIOR and ends the call as an interceptor's forward does.
     */
    protected Object getLocalServant(ServantObject so, String operation) throws ForwardRequest {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "getLocalServant:126", operation, so == null ? null : so.getClass());
        }
        POAServantObject poaso = (POAServantObject) so;
        poaso.method = operation;
        poaso.objectId = getObjectId();
        poaso.cookieHolder = new CookieHolder();
        Servant servant;
        try {
            POAImpl poa = getPOA();
            poaso.poaimpl = poa;
            servant = poa.getServant(poaso.objectId,
                                     poaso.cookieHolder,
                                     poaso.method);
            poaso.tie = servant;
        } catch (POADestroyed pd) {
            ORBRas.orbTrcLogger.exception(4104L, this, "getLocalServant:144", pd);
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "getLocalServant:148");
            }

            // Reget the POA from the profile and try again.
            poaimpl = null; // Don't use stale one.

            return getLocalServant(so, operation);

        } catch (org.omg.PortableServer.ForwardRequest fr) {
            locatedIOR = orb.objectToIOR(fr.forward_reference);
            throw new ForwardRequest(fr.forward_reference);
        } catch (ThreadDeath td) {
            throw td;

        } catch (Throwable t) {
            ORBRas.orbTrcLogger.exception(4104L, this, "getLocalServant:157", t);

            SystemException ex;
            // System exceptions pass through unchanged. Anything else becomes OBJ_ADAPTER with
            // COMPLETED_NO, since the operation was never invoked.
            if (t instanceof SystemException) {
                ex = (SystemException) t;
            } else {
                ex = new OBJ_ADAPTER(t.getMessage(),
                                     1229126555,
                                     CompletionStatus.COMPLETED_NO);
            }
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "getLocalServant:172", ex.getMessage());
            }
            throw ex;
        }
        Object corbaServant;
        // The caller gets the tie's target, while poaso.tie and setServant keep the tie itself.
        if (servant instanceof Tie) {
            corbaServant = ((Tie) servant).getTarget();
        } else {
            corbaServant = servant;
        }
        setServant(servant, null);
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "getLocalServant:190", corbaServant == null ? null : corbaServant.getClass());
        }
        return corbaServant;
    }

    protected void returnLocalServant(ServantObject so) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "returnLocalServant:206", so == null ? null : so.getClass());
        }

        POAServantObject poaso = (POAServantObject) so;

        // poaimpl is still null if getLocalServant failed before the POA was found, so nothing
        // needs returning.
        if (poaso.poaimpl != null) {
            try {
                poaso.poaimpl.postInvoke(
                                         (Servant) poaso.tie,
                                         poaso.objectId,
                                         poaso.cookieHolder,
                                         poaso.method);
            } finally {
                // Runs even when postInvoke throws, so the servant is always handed back to the
                // POA.
                poaso.poaimpl.returnServant(poaso.objectId);
            }
        }

        // Clears the servant set by getLocalServant.
        setServant(null, null);
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "returnLocalServant:225");
        }
    }

    /**
     * Looked up by the object key's POA name on first use. It is reset to null after POADestroyed
     * or a forward so the next call looks it up again.
     */
    private POAImpl getPOA()
    {
        if (poaimpl == null) {

            byte[] poaName;

            /*
             * We know there's only one POAName for a POA ClientSC
             */
            poaName = locatedIOR.getProfile().getObjectKeyObject().getPOAName();

            poaimpl = POAImpl.getPOA(orb, poaName);

        }
        return poaimpl;
    }

    /**
     * The user key is read from the located profile once. Each call returns its bytes.
     */
    private byte[] getObjectId() {
        if (objId == null) {
            objId = locatedIOR.getProfile().getObjectKeyObject().getUserKeyObject();
        }
        return objId.getBytes();
    }

    public Object getCorbaServant() {
        throw new OBJ_ADAPTER("GenericPOAClientSC.getCorbaServant not implemented",
                              1229126571,
                              CompletionStatus.COMPLETED_MAYBE);
    }

    public final Object getTarget() {
        throw new OBJ_ADAPTER("GenericPOAClientSC.getTarget not implemented",
                              1229126571,
                              CompletionStatus.COMPLETED_MAYBE);

    }

}// GenericPOAClientSC
