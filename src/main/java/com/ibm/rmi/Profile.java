package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;

/**
 * The IIOP profile body (TAG_INTERNET_IOP) of GIOP 1.0 to 1.2: version, host, port, object key
 * and, from 1.1 on, tagged components.
 */
public class Profile implements com.ibm.CORBA.iiop.Profile {
    private byte minor;
    private String host;
    private int port;
    private ObjectKey key;
    private CodeSetComponentInfo codeSets = null;

    public Profile(byte minor, String host, int port, ObjectKey key) {
        this.minor = minor;
        this.host = host;
        this.port = port;
        this.key = key;
    }

    public byte getMinor() {
        return minor;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public ObjectKey getObjectKeyObject() {
        return key;
    }

    public CodeSetComponentInfo getCodeSetComponentInfo() {
        return codeSets;
    }

    public void setCodeSetComponentInfo(CodeSetComponentInfo info) {
        codeSets = info;
    }
}
