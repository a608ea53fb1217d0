package com.ibm.rmi.poa;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * A POA.
 */
public class POAImpl extends LocalObject {
    protected final com.ibm.rmi.iiop.ORB orb;
    protected final String name;

    protected POAImpl(com.ibm.rmi.iiop.ORB orb, String name) {
        this.orb = orb;
        this.name = name;
    }

    public static POAImpl createRootPOA(com.ibm.rmi.iiop.ORB orb) {
        return new POAImpl(orb, "RootPOA");
    }

    /** The POA of the ORB with the given full name, as an object key holds it. */
    public static POAImpl getPOA(com.ibm.rmi.corba.ORB orb, byte[] name) {
        throw new NO_IMPLEMENT("getPOA not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public Servant getServant(byte[] objectId, CookieHolder cookieHolder, String operation) throws POADestroyed {
        throw new NO_IMPLEMENT("getServant not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public void postInvoke(Servant servant, byte[] objectId, CookieHolder cookieHolder, String operation) {
        throw new NO_IMPLEMENT("postInvoke not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public void returnServant(byte[] objectId) {
        throw new NO_IMPLEMENT("returnServant not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/PortableServer/POA:2.3" };
    }
}
