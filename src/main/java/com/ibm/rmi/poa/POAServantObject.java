package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ServantObject;

import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * The ServantObject of a call within one ORB on a POA object.
 */
public class POAServantObject extends ServantObject {
    public String method;
    public byte[] objectId;
    public CookieHolder cookieHolder;
    public POAImpl poaimpl;

    private final com.ibm.CORBA.iiop.ORB orb;

    public POAServantObject(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }
}
