package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectURL;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A corbaloc: URL (iiop and rir addresses).
 */
public class Corbaloc implements ObjectURL {
    protected String str;

    public Corbaloc(String str) {
        this.str = str;
    }

    public boolean isIOR() {
        return false;
    }

    public org.omg.CORBA.Object resolve(ORB orb) {
        throw new NO_IMPLEMENT("resolve not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }
}
