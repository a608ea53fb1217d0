package com.ibm.CORBA.ras;

import com.ibm.rmi.test.Orbs;

import org.junit.Test;

import static org.junit.Assert.assertSame;

/** J16; runs in a JVM of its own, since the RAS loggers are set up once per JVM. */
public class RasManagerTest {
    static final ORBLogger trace = new ORBLogger(true);

    public static class Manager implements com.ibm.CORBA.iiop.ORBRasManager {
        public ORBLogger createOrbMsgLogger(String org, String prod, String comp, String name) {
            return new ORBLogger(false);
        }

        public ORBLogger createOrbTrcLogger(String org, String prod, String comp, String name) {
            return trace;
        }
    }

    /** The manager com.ibm.CORBA.RasManager names makes the ORB's trace logger. */
    @Test
    public void customManagerIsUsed() {
        Orbs.init(null, "com.ibm.CORBA.RasManager", Manager.class.getName()).destroy();
        assertSame(trace, ORBRas.orbTrcLogger);
    }
}
