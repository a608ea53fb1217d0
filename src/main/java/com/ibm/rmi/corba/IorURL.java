package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectURL;

import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;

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

    /** Null for the null IOR, else a stub whose delegate the subcontract registry makes. */
    public org.omg.CORBA.Object resolve(ORB orb) {
        if (ior == null)
            ior = com.ibm.rmi.IOR.parse(orb, str);
        if (((com.ibm.rmi.IOR) ior).isNull())
            return null;
        Stub stub = new Stub(ior.getTypeId());
        stub._set_delegate((Delegate) orb.getSubcontractRegistry().getClientSubcontract(ior));
        return stub;
    }

    /** A stub that knows only the type id of its IOR. */
    public static class Stub extends ObjectImpl {
        private final String[] ids;

        public Stub(String typeId) {
            ids = typeId.length() == 0 ? new String[0] : new String[] { typeId };
        }

        public String[] _ids() {
            return (String[]) ids.clone();
        }
    }
}
