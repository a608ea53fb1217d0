/*
 * Tests ORB plugins loaded through com.ibm.CORBA.ORBPluginClass.<class> properties, each
 * implementing one plugin interface. Pool counts and runs the server's worker jobs, Pmi counts
 * requests begun and completed, and Lsd answers every direct-IOR query with the IOR in its static
 * target. call() makes one remote echo from a fresh client ORB; the tests then check the static
 * counters or the servants' call counts, and found() checks plugin lookup by class and interface
 * name, including a named class that cannot be loaded.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.rmi.test.EchoServant;
import com.ibm.rmi.test.Orbs;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * J14: plugins named by com.ibm.CORBA.ORBPluginClass.&lt;class&gt;.
 */
public class PluginTest {
    private static final String PLUGIN = "com.ibm.CORBA.ORBPluginClass.";

    public static class Pool implements ThreadPool {
        /**
         * Static so the test can read the count on the class; it is increased once for each job
         * handed to the pool.
         */
        static volatile int runs = 0;

        public void startWorkerThread(Runnable work) {
            runs++;
            new Thread(work).start();
        }

        public void cleanup() {
        }
    }

    public static class Pmi implements PMIPlugin {
        static volatile int begun = 0, ended = 0;

        public void newRequest() {
            begun++;
        }

        public void requestCompleted() {
            ended++;
        }
    }

    public static class Lsd implements LSDPlugin {
        static volatile IOR target;

        /**
         * Ignores the key, host and port and always returns the IOR set by the test, or null
         * before one is set.
         */
        public IOR getDirectIOR(byte[] objectKey, String remoteHost, int remotePort) {
            return target;
        }
    }

    /** Calls echo on the servant connected in server, from a new client ORB. */
    private static void call(com.ibm.CORBA.iiop.ORB server, EchoServant servant) throws Exception {
        server.connect(servant);
        com.ibm.CORBA.iiop.ORB client = Orbs.client();
        try {
            org.omg.CORBA.Object obj = client.string_to_object(server.object_to_string(servant));
            // Retries until the echo returns "x"; any other exception ends the loop and fails the
            // test.
            while (true) {
                try {
                    assertEquals("x", EchoServant.echo(obj, "x"));
                    return;
                } catch (org.omg.CORBA.portable.RemarshalException e) {
                    // A location forward: call again, as a stub does.
                }
            }
        } finally {
            Orbs.destroy(client);
        }
    }

    @Test
    public void found() {
        // A plugin class that cannot be loaded does not stop init; only Pmi is loaded.
        com.ibm.CORBA.iiop.ORB orb = Orbs.init(null, PLUGIN + Pmi.class.getName(), "", PLUGIN + "no.such.Plugin", "");
        try {
            com.ibm.CORBA.iiop.Plugin p = orb.getPlugin(Pmi.class.getName());
            assertTrue(p instanceof Pmi);
            // One plugin instance is found both by its class name and by the interface it
            // implements.
            assertSame(p, orb.getPlugin("com.ibm.CORBA.iiop.PMIPlugin"));
            assertSame(p, orb.getPMIServer());
            // Lookup by the base Plugin interface returns every loaded plugin, here just Pmi.
            assertEquals(1, orb.getPlugins("com.ibm.CORBA.iiop.Plugin").length);
            assertNull(orb.getPlugin("no.such.Plugin"));
            assertNull(orb.getLSDPlugin());
        } finally {
            Orbs.destroy(orb);
        }
    }

    @Test
    public void threadPoolAndPmi() throws Exception {
        com.ibm.CORBA.iiop.ORB server = Orbs.server(PLUGIN + Pool.class.getName(), "", PLUGIN + Pmi.class.getName(), "");
        try {
            call(server, new EchoServant());
            assertTrue(Pool.runs >= 1);
            assertEquals(1, Pmi.begun);
            // ended is polled for up to 5 seconds instead of checked at once, so a completion
            // recorded after the reply has reached the client still counts.
            long end = System.currentTimeMillis() + 5000;
            while (Pmi.ended < 1 && System.currentTimeMillis() < end)
                Thread.sleep(10);
            assertEquals(1, Pmi.ended);
        } finally {
            Orbs.destroy(server);
        }
    }

    @Test
    public void lsdForwards() throws Exception {
        com.ibm.CORBA.iiop.ORB a = Orbs.server(PLUGIN + Lsd.class.getName(), "");
        com.ibm.CORBA.iiop.ORB b = Orbs.server();
        try {
            EchoServant there = new EchoServant(), here = new EchoServant();
            b.connect(there);
            // a's Lsd plugin answers with the IOR of a servant on b, so a call made to a servant
            // on a is forwarded to b.
            Lsd.target = b.objectToIOR(there);
            call(a, here);
            // The forwarded call must reach the servant on b and never the one on a.
            assertEquals(1, there.calls);
            assertEquals(0, here.calls);
        } finally {
            Orbs.destroy(a);
            Orbs.destroy(b);
        }
    }
}
