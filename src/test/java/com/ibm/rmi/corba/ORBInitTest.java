/*
 * Tests ORB initialization and lifecycle: that Orbs.init applies arguments and properties, runs a
 * portable interceptor initializer, registers the standard initial services and opens the
 * listener; that run blocks until shutdown and returns at once afterwards; and that a destroyed
 * ORB refuses further calls. propertyRules feeds out-of-range and interacting property values and
 * checks the values the ORB settles on, its defaults, and setProperty on known and unknown names.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.test.Orbs;

import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ORBInitTest {
    /**
     * postInit copies preInit, so it becomes true only if pre_init ran before post_init.
     */
    public static class Initializer extends LocalObject implements ORBInitializer {
        static boolean preInit, postInit;

        public void pre_init(ORBInitInfo info) {
            preInit = true;
        }

        public void post_init(ORBInitInfo info) {
            postInit = preInit;
        }
    }

    /** J2: init configures and registers; the listener is open; run ends on shutdown; destroy ends the ORB. */
    @Test(timeout = 30000)
    public void initRunShutdownDestroy() throws Exception {
        com.ibm.CORBA.iiop.ORB orb = Orbs.init(new String[] { "-ORBInitialPort", "5555" },
                "com.ibm.CORBA.FragmentSize", "1001", "com.ibm.CORBA.ListenerPort", "0",
                "com.ibm.CORBA.LocalHost", "127.0.0.1",
                "org.omg.PortableInterceptor.ORBInitializerClass." + Initializer.class.getName(), "");
        // The arguments and properties must already be applied: port 5555 comes from
        // -ORBInitialPort, and FragmentSize 1001 is expected back as 1000.
        assertEquals(ORB.INITIALIZED, orb.getState());
        assertEquals(5555, orb.getBootstrapPort());
        assertEquals(1000, ((ORB) orb).getFragmentSize());
        assertTrue(Initializer.preInit && Initializer.postInit);
        List services = Arrays.asList(orb.list_initial_services());
        String[] names = { "RootPOA", "POACurrent", "DynAnyFactory", "CodecFactory", "PICurrent" };
        for (int i = 0; i < names.length; i++) {
            assertNotNull(orb.resolve_initial_references(names[i]));
            assertTrue(names[i], services.contains(names[i]));
        }
        // Connecting to the listener port proves the listener is open once init returns.
        new Socket("127.0.0.1", orb.getTransportManager().getListenerPort()).close();

        final org.omg.CORBA.ORB o = orb;
        Thread runner = new Thread() {
            public void run() {
                o.run();
            }
        };
        runner.start();
        // After 200 ms run must still be blocking; shutdown(false) then must let it return within
        // the 5-second join.
        Thread.sleep(200);
        assertTrue(runner.isAlive());
        orb.shutdown(false);
        runner.join(5000);
        assertFalse(runner.isAlive());
        assertEquals(ORB.SHUTDOWN, orb.getState());
        o.run(); // returns at once

        orb.destroy();
        try {
            orb.create_any();
            fail();
        } catch (OBJECT_NOT_EXIST e) {
            // Any operation on a destroyed ORB raises OBJECT_NOT_EXIST with this exact minor code.
            assertEquals(1229126692, e.minor);
        }
    }

    /** The rules of parseProperties: clamping, deprecated names, defaults. */
    @Test
    public void propertyRules() throws Exception {
        com.ibm.CORBA.iiop.ORB orb = Orbs.init(null, "com.ibm.CORBA.requestRetriesCount", "25",
                "com.ibm.CORBA.requestRetriesDelay", "-1", "com.ibm.CORBA.FragmentSize", "30",
                "com.ibm.CORBA.FragmentTimeout", "900", "com.ibm.CORBA.RequestTimeout", "30",
                "com.ibm.CORBA.MaxOpenConnections", "50", "com.ibm.CORBA.MaxGIOPMinor", "3",
                "com.ibm.CORBA.ThreadPool.MaximumSize", "10", "com.ibm.CORBA.ThreadPool.MinimumSize", "25",
                "org.omg.CORBA.ORBInitialHost", "bootstrap.example", "com.ibm.CORBA.sendCodeSetContext", "true",
                "com.ibm.CORBA.ORBCharEncoding", "UTF8", "com.ibm.CORBA.ORBWCharDefault", "UTF16");
        try {
            // Expected settled values: retries 25 capped to 10, delay -1 raised to 0, fragment
            // size 30 raised to 64, FragmentTimeout 900 becoming 600000, RequestTimeout 30
            // becoming 30000, MaxOpenConnections 50 as both water marks, GIOP minor 3 lowered to
            // 2, and minimum pool size 25 held to the maximum of 10.
            assertEquals(10, orb.getRequestRetriesCount());
            assertEquals(0, orb.getRequestRetriesDelay());
            assertEquals(64, ((ORB) orb).getFragmentSize());
            assertEquals(600000, orb.getFragmentTimeout());
            assertEquals(30000, orb.getRequestTimeout());
            assertEquals(50, orb.getHighWaterMark());
            assertEquals(50, orb.getLowWaterMark());
            assertEquals(2, orb.getMaxGIOPMinor());
            assertEquals(10, orb.getThreadPoolMinSize());
            assertEquals("bootstrap.example", orb.getBootstrapHost());
            assertTrue(orb.alwaysSendConnectionContexts());
            // The codeset ids the ORB derives from the names UTF8 and UTF16.
            assertEquals(0x05010001, orb.getCharEncoding());
            assertEquals(0x00010109, orb.getWCharEncoding());
            // Defaults: bootstrap port 2809, a local host of this machine, no user-specified host.
            assertEquals(2809, orb.getBootstrapPort());
            assertNotNull(orb.getORBServerHost());
            assertEquals(null, orb.getUserSpecifiedLocalHost());
            // setProperty returns true for a property the ORB knows and false for an unknown name.
            assertTrue(orb.setProperty("com.ibm.CORBA.LocalHost", "127.0.0.1"));
            assertEquals("127.0.0.1", orb.getProperty("com.ibm.CORBA.LocalHost"));
            assertFalse(orb.setProperty("no.such.property", "x"));
        } finally {
            orb.destroy();
        }
    }
}
