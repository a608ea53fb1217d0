package com.ibm.CORBA.iiop;

/**
 * An interoperable object reference.
 */
public interface IOR {
    Profile getProfile();

    String getTypeId();

    /** True for an IOR made for an object that has no server profile (client callbacks). */
    boolean isHeadless();

    /** True for the IOR of a bootstrap (initial references) server. */
    boolean isBootstrap();

    String stringify();

    CodeSetComponentInfo getCodeSetComponentInfo();

    void read(org.omg.CORBA.portable.InputStream in);

    void write(org.omg.CORBA.portable.OutputStream out);
}
