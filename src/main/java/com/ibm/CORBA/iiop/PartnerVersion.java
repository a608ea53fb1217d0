package com.ibm.CORBA.iiop;

/**
 * The ORB version of the partner at the other end of a connection.
 */
public interface PartnerVersion {
    short getPartnerMajor();

    short getPartnerMinor();

    short getPartnerExtended();
}
