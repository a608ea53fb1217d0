/*
 * Tests how the ORB finds initial references: the bootstrap server handing out references
 * registered on the server, the order in which -ORBInitRef, ORBInitRef properties, locally
 * registered services, the InitialReferencesURL file and -ORBDefaultInitRef are searched, and how
 * register_initial_reference rejects bad input. Each test assigns the server and client fields,
 * and tearDown destroys whichever of them is non-null, client first. EchoInit is loaded through
 * the ORBInitializerClass property so that the server registers "Echo" during its own
 * initialization.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.test.EchoServant;
import com.ibm.rmi.test.Orbs;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

import static org.junit.Assert.*;

/** J5: resolve_initial_references, list_initial_services and register_initial_reference. */
public class InitialReferencesTest {
    /**
     * Both are set by the tests and destroyed by tearDown; a test that destroys one itself still
     * leaves it assigned.
     */
    private com.ibm.CORBA.iiop.ORB server, client;

    @After
    public void tearDown() {
        if (client != null)
            Orbs.destroy(client);
        if (server != null)
            Orbs.destroy(server);
    }

    /** Registers an EchoServant as "Echo" while the ORB starts. */
    public static class EchoInit extends org.omg.CORBA.LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo info) {
        }

        /**
         * Registers in post_init, after the ORB is set up; the checked InvalidName is rethrown
         * unchecked because post_init cannot declare it.
         */
        public void post_init(ORBInitInfo info) {
            try {
                info.register_initial_reference("Echo", new EchoServant());
            } catch (org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void bootstrapServerGivesRegisteredReferences() throws Exception {
        String port = String.valueOf(Orbs.freePort());
        // The bootstrap server answers on the listener, so the listener is on the bootstrap port.
        server = Orbs.server("com.ibm.CORBA.ListenerPort", port, "com.ibm.CORBA.BootstrapPort", port,
                "org.omg.PortableInterceptor.ORBInitializerClass." + EchoInit.class.getName(), "");
        // The client has no reference of its own to Echo, so the ORB must fetch it from the
        // server's bootstrap port.
        client = Orbs.client("com.ibm.CORBA.BootstrapHost", "127.0.0.1", "com.ibm.CORBA.BootstrapPort", port);
        assertEquals("boot", EchoServant.echo(client.resolve_initial_references("Echo"), "boot"));
        assertTrue(Arrays.asList(client.list_initial_services()).contains("Echo"));
    }

    @Test
    public void lookupOrder() throws Exception {
        server = Orbs.server();
        EchoServant echo = new EchoServant();
        server.connect(echo);
        // Echo is published for INS lookups, so a corbaloc URL at the server's listener can reach
        // it; the client later finds it through -ORBDefaultInitRef.
        server.publishINSService("Echo", echo);
        String ior = server.object_to_string(echo);
        // Properties file of name=IOR lines used as the InitialReferencesURL; it holds only
        // FromURL.
        java.io.File file = java.io.File.createTempFile("initrefs", ".properties");
        file.deleteOnExit();
        java.io.FileWriter w = new java.io.FileWriter(file);
        w.write("FromURL=" + ior + "\n");
        w.close();
        String url = file.toURI().toURL().toString();
        // -ORBInitRef comes before what is registered (and wins over the property),
        // -ORBDefaultInitRef after it; the InitialReferencesURL is ignored with SINOClient=false.
        client = Orbs.init(new String[] { "-ORBInitRef", "RootPOA=" + ior, "-ORBDefaultInitRef",
                "corbaloc:iiop:127.0.0.1:" + server.getTransportManager().getListenerPort() },
                "com.ibm.CORBA.InitialReferencesURL", url,
                "org.omg.CORBA.ORBInitRef", "RootPOA=corbaloc:rir:/POACurrent");
        assertEquals(ior, client.object_to_string(client.resolve_initial_references("RootPOA")));
        // POACurrent is not named by any of the client's settings, so it comes from the client
        // ORB's own services.
        assertTrue(client.resolve_initial_references("POACurrent") instanceof org.omg.PortableServer.Current);
        // Echo is neither given by the client's arguments nor one of its own services, so the
        // lookup falls through to -ORBDefaultInitRef and reaches the server.
        assertEquals("dflt", CorbalocTest.echo(client.resolve_initial_references("Echo"), "dflt"));
        Orbs.destroy(client);
        client = Orbs.client("com.ibm.CORBA.InitialReferencesURL", url,
                "org.omg.CORBA.ORBInitRef", "Current=corbaloc:rir:/POACurrent");
        assertEquals(ior, client.object_to_string(client.resolve_initial_references("FromURL")));
        // The ORBInitRef property makes Current a corbaloc:rir alias, so both names resolve to one
        // object.
        assertSame(client.resolve_initial_references("POACurrent"), client.resolve_initial_references("Current"));
        Orbs.destroy(client);
        // With SINOClient=false the same file is not read, so FromURL is unknown.
        client = Orbs.client("com.ibm.CORBA.SINOClient", "false", "com.ibm.CORBA.InitialReferencesURL", url);
        try {
            client.resolve_initial_references("FromURL");
            fail();
        } catch (InvalidName e) {
        }
    }

    @Test
    public void initRefWithoutNetworkAndErrors() throws Exception {
        server = Orbs.server();
        String ior = server.object_to_string(new EchoServant());
        // The server is destroyed before the client starts, so resolving Echo can only return the
        // IOR given on the command line, with no network call.
        server.destroy();
        client = Orbs.init(new String[] { "-ORBInitRef", "Echo=" + ior });
        assertEquals(ior, client.object_to_string(client.resolve_initial_references("Echo")));
        try {
            client.resolve_initial_references("NoSuch");
            fail();
        } catch (InvalidName e) {
        }
        // An empty name and RootPOA, a name the ORB already holds, must each be refused with
        // InvalidName.
        String[] names = { "", "RootPOA" };
        for (int i = 0; i < names.length; i++) {
            try {
                client.register_initial_reference(names[i], new EchoServant());
                fail(names[i]);
            } catch (InvalidName e) {
            }
        }
        try {
            // A null object is refused with BAD_PARAM rather than InvalidName, carrying the minor
            // code the test expects.
            client.register_initial_reference("Nil", null);
            fail();
        } catch (BAD_PARAM e) {
            assertEquals(0x4f4d0000 | 27, e.minor);
        }
    }
}
