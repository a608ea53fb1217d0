package com.ibm.rmi.io;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Repository;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;
import org.omg.SendingContext.CodeBaseOperations;

/**
 * The SendingContext::CodeBase this ORB gives its partners: codebases, base classes and value
 * descriptions of the classes that repository ids name.
 */
public class FVDCodeBaseImpl implements CodeBaseOperations {
    private short partnerMajor = -1;
    private short partnerMinor = -1;
    private short partnerExtended = -1;

    public void setPartnerVersion(short major, short minor, short extended) {
        partnerMajor = major;
        partnerMinor = minor;
        partnerExtended = extended;
    }

    public Repository get_ir() {
        throw new NO_IMPLEMENT("get_ir not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public String implementation(String x) {
        throw new NO_IMPLEMENT("implementation not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public String implementationx(String x) {
        throw new org.omg.CORBA.NO_IMPLEMENT("implementationx not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    public String[] implementations(String[] x) {
        throw new NO_IMPLEMENT("implementations not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public FullValueDescription meta(String x) {
        throw new NO_IMPLEMENT("meta not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public FullValueDescription[] metas(String[] x) {
        throw new NO_IMPLEMENT("metas not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public String[] bases(String x) {
        throw new NO_IMPLEMENT("bases not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }
}
