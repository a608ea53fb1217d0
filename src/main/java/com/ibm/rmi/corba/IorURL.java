package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectURL;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * An "IOR:" string, or an IOR already in hand.
 */
public class IorURL implements ObjectURL {
    private String str;
    private IOR ior;

    public IorURL(String str) {
        this.str = str;
    }

    public IorURL(IOR ior, ORB orb) {
        this.ior = ior;
    }

    public boolean isIOR() {
        return true;
    }

    public org.omg.CORBA.Object resolve(ORB orb) {
        throw new NO_IMPLEMENT("resolve not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }
}
