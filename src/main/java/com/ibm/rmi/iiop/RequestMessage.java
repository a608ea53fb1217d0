package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ObjectKey;

/**
 * A GIOP Request.
 */
public class RequestMessage extends Message {
    protected com.ibm.CORBA.iiop.ORB orb;

    public RequestMessage(byte major, byte minor) {
        super(major, minor);
        type = 0;
    }

    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    /** True when the target is addressed in a way this ORB does not take (GIOP 1.2). */
    public boolean needsReAddressing() {
        throw new org.omg.CORBA.NO_IMPLEMENT("needsReAddressing not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public String getOperation() {
        throw new org.omg.CORBA.NO_IMPLEMENT("getOperation not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public ObjectKey getObjectKeyObject() {
        throw new org.omg.CORBA.NO_IMPLEMENT("getObjectKeyObject not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }
}
