package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;

import org.omg.CORBA.Repository;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;

/**
 * The partner's SendingContext::CodeBase, reached through the IOR its codebase service context
 * gave.
 */
public class FVDCodeBaseDelegate extends org.omg.CORBA.portable.ObjectImpl implements org.omg.SendingContext.CodeBase {
    public static FVDCodeBaseDelegate createFVDCodeBaseDelegate(ORB orb, IOR ior) {
        throw new org.omg.CORBA.NO_IMPLEMENT("createFVDCodeBaseDelegate not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/SendingContext/CodeBase:1.0" };
    }

    public Repository get_ir() {
        throw new org.omg.CORBA.NO_IMPLEMENT("get_ir not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public String implementation(String x) {
        throw new org.omg.CORBA.NO_IMPLEMENT("implementation not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public String implementationx(String x) {
        throw new org.omg.CORBA.NO_IMPLEMENT("implementationx not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public String[] implementations(String[] x) {
        throw new org.omg.CORBA.NO_IMPLEMENT("implementations not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public FullValueDescription meta(String x) {
        throw new org.omg.CORBA.NO_IMPLEMENT("meta not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public FullValueDescription[] metas(String[] x) {
        throw new org.omg.CORBA.NO_IMPLEMENT("metas not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public String[] bases(String x) {
        throw new org.omg.CORBA.NO_IMPLEMENT("bases not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }
}
