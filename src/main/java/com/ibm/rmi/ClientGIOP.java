package com.ibm.rmi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.iiop.Connection;

/**
 * The client end of GIOP: the connection that requests to an IOR travel on.
 */
public class ClientGIOP {
    private final com.ibm.rmi.iiop.ORB orb;

    public ClientGIOP(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    public Connection getConnection(IOR ior) {
        Profile profile = ior.getProfile();
        return orb.getTransportManager().getConnection(profile.getHost(), profile.getPort());
    }
}
