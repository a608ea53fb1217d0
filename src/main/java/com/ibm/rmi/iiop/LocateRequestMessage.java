package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;

/**
 * A GIOP LocateRequest.
 */
public class LocateRequestMessage extends Message {
    protected IOR ior;
    protected short addressingDisposition;
    protected com.ibm.CORBA.iiop.ORB orb;

    public LocateRequestMessage(int requestId, IOR ior, byte major, byte minor, short addressingDisposition) {
        super(major, minor);
        type = 3;
        this.requestId = requestId;
        this.ior = ior;
        this.addressingDisposition = addressingDisposition;
    }

    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    public boolean needsReAddressing() {
        throw new org.omg.CORBA.NO_IMPLEMENT("needsReAddressing not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public ObjectKey getObjectKeyObject() {
        throw new org.omg.CORBA.NO_IMPLEMENT("getObjectKeyObject not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }
}
