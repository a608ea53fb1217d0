/*
 * Tests the POA with Hello servants, called from a client ORB through remote, which resends on
 * RemarshalException, and within the server ORB through local, which repeats _servant_preinvoke
 * until it gets a servant. The tests cover implicit activation in RootPOA, servant locators and
 * the cookie passed between preinvoke and postinvoke, an adapter activator that creates a
 * destroyed POA again, the holding, discarding and inactive states of a POAManager, POA destroy
 * during and around requests, ForwardRequest from a servant manager, and a servant activator's
 * incarnate and etherealize. server and client are made for each test instance and destroyed in
 * tearDown.
 */
package com.ibm.rmi.poa;

import com.ibm.rmi.test.EchoServant;
import com.ibm.rmi.test.Orbs;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Policy;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.*;
import org.omg.PortableServer.*;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

import static org.junit.Assert.*;

public class POATest {
    private com.ibm.CORBA.iiop.ORB server = Orbs.server();
    private com.ibm.CORBA.iiop.ORB client = Orbs.client();

    @After
    public void tearDown() {
        Orbs.destroy(client);
        Orbs.destroy(server);
    }

    /** A POA servant of echo(string) string; it notes the thread and object id of its call. */
    public static class Hello extends Servant implements InvokeHandler {
        /**
         * thread and id are set by echo, so tests can see which thread and which object id served
         * the last call.
         */
        public volatile Thread thread;
        volatile byte[] id;

        public String[] _all_interfaces(POA poa, byte[] oid) {
            return new String[] { EchoServant.ID, "IDL:test/Base:1.0" };
        }

        public String echo(String s) {
            thread = Thread.currentThread();
            try {
                // POACurrent gives the object id of the request in progress, both for remote
                // requests and for local calls.
                id = ((Current) _orb().resolve_initial_references("POACurrent")).get_object_id();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return s;
        }

        /**
         * Every operation name is handled as echo: one string is read and returned.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            String s = echo(in.read_string());
            OutputStream out = rh.createReply();
            out.write_string(s);
            return out;
        }
    }

    /** Gives one servant; postinvoke checks it gets the cookie of preinvoke. */
    static class Locator extends LocalObject implements ServantLocator {
        /**
         * Returns the same servant for every request; pre numbers the calls and its value is the
         * cookie.
         */
        final Hello servant = new Hello();
        int pre, post;

        public Servant preinvoke(byte[] oid, POA adapter, String operation, CookieHolder cookie) throws ForwardRequest {
            pre++;
            cookie.value = new Integer(pre);
            return servant;
        }

        public void postinvoke(byte[] oid, POA adapter, String operation, Object cookie, Servant s) {
            // postinvoke expects the cookie from the latest preinvoke, which holds only while
            // calls on this locator do not overlap.
            assertEquals(new Integer(pre), cookie);
            assertSame(servant, s);
            post++;
        }
    }

    /** A call within the ORB: it runs on the caller's thread; a forward makes the stub start again. */
    static String local(org.omg.CORBA.Object ref, String s) {
        ObjectImpl stub = (ObjectImpl) ref;
        ServantObject so;
        // A null from preinvoke means the call was forwarded, so the stub tries again; the
        // _is_local assertion fails the test if the forward makes the reference remote.
        do
            assertTrue(stub._is_local());
        while ((so = stub._servant_preinvoke("echo", Hello.class)) == null);
        try {
            return ((Hello) so.servant).echo(s);
        } finally {
            stub._servant_postinvoke(so);
        }
    }

    /** A call from the other ORB, sent again on RemarshalException as stubs do. */
    private String remote(String ior, String s) throws Exception {
        org.omg.CORBA.Object ref = client.string_to_object(ior);
        // Retries until the echo returns or throws anything other than RemarshalException.
        while (true) {
            try {
                return EchoServant.echo(ref, s);
            } catch (RemarshalException e) {
            }
        }
    }

    private POA locatorPOA(POA root, Locator locator) throws Exception {
        // USE_SERVANT_MANAGER with NON_RETAIN makes the POA ask the servant locator for each
        // request. The fixed name "loc" means only one such POA can exist under root at a time.
        POA poa = root.create_POA("loc", root.the_POAManager(), new Policy[] {
                root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER),
                root.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN) });
        poa.set_servant_manager(locator);
        return poa;
    }

    /** J8: RootPOA and a child POA with a servant locator, called remotely and within the ORB. */
    @Test
    public void poa() throws Exception {
        POA root = (POA) server.resolve_initial_references("RootPOA");
        root.the_POAManager().activate();
        Hello hello = new Hello();
        // servant_to_reference activates hello in RootPOA implicitly, so servant_to_id then
        // returns the object id it was given.
        String ior = server.object_to_string(root.servant_to_reference(hello));
        byte[] id = root.servant_to_id(hello);

        assertEquals("remote", remote(ior, "remote"));
        // The remote request saw the same object id that servant_to_id reported.
        assertArrayEquals(id, hello.id);
        org.omg.CORBA.Object ref = server.string_to_object(ior);
        assertEquals("local", local(ref, "local"));
        assertSame(Thread.currentThread(), hello.thread);
        assertArrayEquals(id, hello.id);
        assertTrue(ref._is_a("IDL:test/Base:1.0"));
        assertFalse(ref._is_a("IDL:test/Other:1.0"));
        assertFalse(ref._non_existent());
        assertTrue(client.string_to_object(ior)._is_a("IDL:test/Base:1.0"));

        Locator locator = new Locator();
        POA poa = locatorPOA(root, locator);
        // create_reference_with_id activates no servant; the locator supplies one for each request
        // on "k".
        ior = server.object_to_string(poa.create_reference_with_id("k".getBytes(), EchoServant.ID));
        assertEquals("remote", remote(ior, "remote"));
        ref = server.string_to_object(ior);
        assertEquals("local", local(ref, "local"));
        assertArrayEquals("k".getBytes(), locator.servant.id);
        // post is 2: one remote and one local call, each with a matching postinvoke.
        assertEquals(2, locator.post);
    }

    /**
     * Calls on a destroyed POA fail, or find the POA an adapter activator makes again; the
     * POAManager holds calls, discards them (TRANSIENT) and, inactive, refuses them (OBJ_ADAPTER).
     */
    @Test
    public void recreatedPOAAndManagerStates() throws Exception {
        final POA root = (POA) server.resolve_initial_references("RootPOA");
        POAManager manager = root.the_POAManager();
        manager.activate();
        final Locator locator = new Locator();
        POA poa = locatorPOA(root, locator);
        String ior = server.object_to_string(poa.create_reference_with_id("k".getBytes(), EchoServant.ID));
        final org.omg.CORBA.Object ref = server.string_to_object(ior);
        assertEquals("a", local(ref, "a"));
        // Destroying "loc" makes both local and remote calls on its references fail with
        // OBJECT_NOT_EXIST until the activator below is set.
        poa.destroy(false, true);
        try {
            local(ref, "gone");
            fail();
        } catch (OBJECT_NOT_EXIST e) {
        }
        try {
            remote(ior, "gone");
            fail();
        } catch (OBJECT_NOT_EXIST e) {
        }
        root.the_activator(new Activator() {
            // Called for the missing "loc" POA; it builds "loc" again with the same locator, and
            // returning true lets the call continue in the new POA.
            public boolean unknown_adapter(POA parent, String name) {
                try {
                    locatorPOA(root, locator);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        assertEquals("b", local(ref, "b"));
        // The two calls that failed never reached the locator, so post counts only the "a" and "b"
        // calls.
        assertEquals(2, locator.post);

        manager.hold_requests(false);
        final String[] result = new String[1];
        Thread held = new Thread() {
            public void run() {
                result[0] = local(ref, "held");
            }
        };
        held.start();
        held.join(300);
        // After 300 ms the thread is still alive, so the holding manager is holding its call;
        // activate releases it.
        assertTrue(held.isAlive());
        manager.activate();
        held.join(5000);
        assertEquals("held", result[0]);

        // In the discarding state, local and remote calls both fail with TRANSIENT.
        manager.discard_requests(false);
        try {
            local(ref, "x");
            fail();
        } catch (TRANSIENT e) {
        }
        try {
            remote(ior, "x");
            fail();
        } catch (TRANSIENT e) {
        }
        // Once deactivated the manager refuses local calls with OBJ_ADAPTER, and it cannot be
        // activated again.
        manager.deactivate(false, true);
        try {
            local(ref, "x");
            fail();
        } catch (OBJ_ADAPTER e) {
        }
    }

    /**
     * destroy(true, true) within a request on the POA is refused and changes nothing; a request
     * held while its POA is destroyed then fails; a servant locator's ForwardRequest forwards
     * remote requests, LocateRequests and calls within the ORB.
     */
    @Test
    public void destroyAndServantManagerForward() throws Exception {
        POA root = (POA) server.resolve_initial_references("RootPOA");
        root.the_POAManager().activate();
        // A null manager makes the POA create its own, which child "c" then shares; root's manager
        // stays active throughout.
        POA poa = root.create_POA("p", null, new Policy[0]);
        poa.create_POA("c", poa.the_POAManager(), new Policy[0]);
        POAManager manager = poa.the_POAManager();
        manager.activate();
        final org.omg.CORBA.Object ref = poa.id_to_reference(poa.activate_object(new Hello() {
            public String echo(String s) {
                // destroy with wait_for_completion true from inside a request on the same POA
                // raises BAD_INV_ORDER, so the call fails.
                _poa().destroy(true, true);
                return s;
            }
        }));
        try {
            local(ref, "x");
            fail();
        } catch (BAD_INV_ORDER e) {
        }
        // The refused destroy left the POA and its one child in place.
        assertSame(poa, root.find_POA("p", false));
        assertEquals(1, poa.the_children().length);

        manager.hold_requests(false);
        final Object[] result = new Object[1];
        Thread held = new Thread() {
            public void run() {
                try {
                    result[0] = local(ref, "held");
                } catch (OBJECT_NOT_EXIST e) {
                    result[0] = e;
                }
            }
        };
        held.start();
        held.join(300);
        // destroy(false, false) does not wait, so it returns while the call is held; when the
        // manager is activated the held call finds no POA and fails with OBJECT_NOT_EXIST.
        poa.destroy(false, false);
        manager.activate();
        held.join(5000);
        assertTrue(result[0] instanceof OBJECT_NOT_EXIST);

        final org.omg.CORBA.Object target = root.servant_to_reference(new Hello());
        // The locator forwards every request on "k" to target in RootPOA.
        String ior = server.object_to_string(locatorPOA(root, new Locator() {
            public Servant preinvoke(byte[] oid, POA adapter, String operation, CookieHolder cookie)
                    throws ForwardRequest {
                throw new ForwardRequest(target);
            }
        }).create_reference_with_id("k".getBytes(), EchoServant.ID));
        // The remote request is forwarded, and remote's retry loop resends it to target.
        assertEquals("r", remote(ior, "r"));
        com.ibm.CORBA.iiop.ORB locating = Orbs.client("com.ibm.CORBA.enableLocateRequest", "true");
        // OBJECT_FORWARD: the request goes to the target with no RemarshalException
        assertEquals("l", EchoServant.echo(locating.string_to_object(ior), "l"));
        Orbs.destroy(locating);
        // Within the ORB, the forward makes preinvoke return null once, and local's loop then
        // reaches target.
        assertEquals("x", local(server.string_to_object(ior), "x"));
    }

    /** Servant and adapter activator; the tests override what they use. */
    static class Activator extends LocalObject implements ServantActivator, AdapterActivator {
        public Servant incarnate(byte[] oid, POA adapter) {
            return null;
        }

        public void etherealize(byte[] oid, POA adapter, Servant s, boolean cleanup, boolean remaining) {
        }

        public boolean unknown_adapter(POA parent, String name) {
            return false;
        }
    }

    /**
     * A RETAIN POA's servant activator incarnates the servant on the first call and etherealizes
     * it on deactivate_object; _this_object activates a servant in the RootPOA implicitly.
     */
    @Test
    public void servantActivator() throws Exception {
        POA root = (POA) server.resolve_initial_references("RootPOA");
        root.the_POAManager().activate();
        final Hello hello = new Hello();
        final int[] counts = new int[2];
        // With only USE_SERVANT_MANAGER set, the POA keeps its default RETAIN policy, so the
        // manager acts as a ServantActivator and incarnated servants stay in the active object
        // map.
        POA poa = root.create_POA("act", root.the_POAManager(),
                new Policy[] { root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER) });
        poa.set_servant_manager(new Activator() {
            public Servant incarnate(byte[] oid, POA adapter) {
                counts[0]++;
                return hello;
            }

            public void etherealize(byte[] oid, POA adapter, Servant s, boolean cleanup, boolean remaining) {
                assertSame(hello, s);
                counts[1]++;
            }
        });
        org.omg.CORBA.Object ref = poa.create_reference_with_id("a".getBytes(), EchoServant.ID);
        assertEquals("x", local(ref, "x"));
        // The second call finds the retained servant, so incarnate runs once.
        assertEquals("y", local(ref, "y"));
        assertSame(hello, poa.id_to_servant("a".getBytes()));
        poa.deactivate_object("a".getBytes());
        // Deactivating the object etherealizes its servant once, giving one incarnation and one
        // etherealization.
        assertArrayEquals(new int[] { 1, 1 }, counts);
        // _this_object with the server ORB activates a new Hello in RootPOA implicitly and returns
        // a reference that local can call.
        assertEquals("z", local(new Hello()._this_object(server), "z"));
    }
}
