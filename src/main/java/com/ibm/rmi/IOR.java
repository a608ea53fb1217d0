package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.transport.ConnectionKey;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * An IOR: a repository id and its tagged profiles, of which the IIOP profile is used.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR {
    /** The null reference: no type id and no profiles. */
    public static final IOR NULL = new IOR(null);

    protected com.ibm.rmi.corba.ORB orb;
    protected String typeId = "";
    protected Profile profile = null;
    protected ConnectionKey connectionKey = null;

    public IOR(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    /** An IOR with one IIOP profile; a null host makes it headless. */
    public IOR(com.ibm.rmi.corba.ORB orb, String typeId, String host, int port, ObjectKey key, ConnectionKey connectionKey) {
        this.orb = orb;
        this.typeId = typeId;
        this.profile = new Profile((byte) 2, host, port, key);
        this.connectionKey = connectionKey;
    }

    public com.ibm.CORBA.iiop.Profile getProfile() {
        return profile;
    }

    public String getTypeId() {
        return typeId;
    }

    public ConnectionKey getConnectionKey() {
        return connectionKey;
    }

    public boolean isHeadless() {
        return profile != null && profile.getHost() == null;
    }

    public boolean isBootstrap() {
        throw new NO_IMPLEMENT("isBootstrap not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public boolean isNull() {
        return profile == null;
    }

    public String stringify() {
        return stringify(orb);
    }

    public String stringify(com.ibm.rmi.corba.ORB orb) {
        throw new NO_IMPLEMENT("stringify not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo() {
        return profile == null ? null : profile.getCodeSetComponentInfo();
    }

    public void read(org.omg.CORBA.portable.InputStream in) {
        throw new NO_IMPLEMENT("read not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public void write(org.omg.CORBA.portable.OutputStream out) {
        throw new NO_IMPLEMENT("write not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }
}
