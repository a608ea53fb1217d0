package com.ibm.rmi.test;

import java.util.Properties;

import static org.junit.Assert.assertEquals;

/**
 * Starts ORBs for the tests: each names com.ibm.CORBA.iiop.ORB and checks it got one.
 */
public class Orbs {
    /** An ORB with the given properties (pairs of name and value). */
    public static com.ibm.CORBA.iiop.ORB init(String[] args, String... props) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        for (int i = 0; i + 1 < props.length; i += 2)
            p.put(props[i], props[i + 1]);
        org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init(args, p);
        assertEquals(com.ibm.CORBA.iiop.ORB.class, orb.getClass());
        return (com.ibm.CORBA.iiop.ORB) orb;
    }

    /** An ORB listening on 127.0.0.1 at a free port. */
    public static com.ibm.CORBA.iiop.ORB server(String... props) {
        String[] all = new String[props.length + 4];
        all[0] = "com.ibm.CORBA.ListenerPort";
        all[1] = "0";
        all[2] = "com.ibm.CORBA.LocalHost";
        all[3] = "127.0.0.1";
        System.arraycopy(props, 0, all, 4, props.length);
        return init(null, all);
    }

    /** An ORB with no listener of its own. */
    public static com.ibm.CORBA.iiop.ORB client(String... props) {
        String[] all = new String[props.length + 2];
        all[0] = "com.ibm.CORBA.LocalHost";
        all[1] = "127.0.0.1";
        System.arraycopy(props, 0, all, 2, props.length);
        return init(null, all);
    }

    /** A port nothing listens on now. */
    public static int freePort() throws java.io.IOException {
        java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    public static void destroy(org.omg.CORBA.ORB orb) {
        try {
            orb.destroy();
        } catch (RuntimeException e) {
            // Already destroyed.
        }
    }
}
