package com.ibm.rmi.iiop;

import com.ibm.rmi.test.EchoServant;
import com.ibm.rmi.test.Orbs;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.RemarshalException;

import static org.junit.Assert.*;

/** J6: the IIOP connection protocol between two ORBs. */
public class ProtocolTest {
    private com.ibm.CORBA.iiop.ORB server, client;
    private Relay relay;

    @After
    public void tearDown() throws Exception {
        if (client != null)
            Orbs.destroy(client);
        if (server != null)
            Orbs.destroy(server);
        if (relay != null)
            relay.ss.close();
    }

    /**
     * A TCP relay in front of a server for one connection: counts the GIOP message types each
     * way ([0] from the client), notes the sizes of requests, can slip a CancelRequest in after
     * the first fragment of a 1.2 request, and can drop the server's fragments.
     */
    static class Relay {
        final ServerSocket ss;
        final int[][] seen = new int[2][8];
        final Vector requestSizes = new Vector();
        volatile boolean cancel, dropFragments;

        Relay(final int port) throws Exception {
            ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread() {
                public void run() {
                    try {
                        Socket c = ss.accept(), s = new Socket("127.0.0.1", port);
                        pump(s, c, 1);
                        pump(c, s, 0);
                    } catch (Exception e) {
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }

        private void pump(final Socket from, final Socket to, final int way) {
            Thread t = new Thread() {
                public void run() {
                    try {
                        DataInputStream in = new DataInputStream(from.getInputStream());
                        OutputStream out = to.getOutputStream();
                        while (true) {
                            byte[] h = new byte[12];
                            in.readFully(h);
                            byte[] body = new byte[new DataInputStream(new java.io.ByteArrayInputStream(h, 8, 4)).readInt()];
                            in.readFully(body);
                            if (h[7] == 0)
                                requestSizes.add(new Integer(body.length));
                            synchronized (seen) {
                                seen[way][h[7]]++;
                                seen.notifyAll();
                            }
                            if (way == 1 && dropFragments && h[7] == 7)
                                continue;
                            out.write(h);
                            out.write(body);
                            if (cancel && h[7] == 0 && (h[6] & 2) != 0)
                                out.write(new byte[] { 'G', 'I', 'O', 'P', 1, 2, 0, 2, 0, 0, 0, 4, body[0], body[1], body[2], body[3] });
                            out.flush();
                        }
                    } catch (Exception e) {
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }

        /** Waits up to 5 s for the count of a message type to reach n. */
        int await(int way, int type, int n) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            synchronized (seen) {
                while (seen[way][type] < n && System.currentTimeMillis() < end)
                    seen.wait(100);
                return seen[way][type];
            }
        }
    }

    /** A reference in orb to the servant (connected in server) at port, over GIOP 1.2. */
    private ObjectImpl at(com.ibm.CORBA.iiop.ORB orb, EchoServant servant, int port) {
        com.ibm.CORBA.iiop.ObjectKey key = server.objectToIOR(servant).getProfile().getObjectKeyObject();
        return (ObjectImpl) orb.IORToObject(new com.ibm.rmi.IOR(orb, EchoServant.ID, "127.0.0.1", port, key, null));
    }

    /** Starts server and client, connects the servant and reaches it through a relay. */
    private ObjectImpl relayed(EchoServant servant, String[] serverProps, String... clientProps) throws Exception {
        server = Orbs.server(serverProps);
        client = Orbs.client(clientProps);
        server.connect(servant);
        relay = new Relay(server.objectToIOR(servant).getProfile().getPort());
        return at(client, servant, relay.ss.getLocalPort());
    }

    /** echo as a stub calls it: sent again after a RemarshalException. */
    private static String echo(ObjectImpl stub, String s) throws Exception {
        while (true) {
            try {
                return EchoServant.echo(stub, s);
            } catch (RemarshalException e) {
            }
        }
    }

    private static String big() {
        char[] c = new char[200 * 1024];
        for (int i = 0; i < c.length; i++)
            c[i] = (char) ('a' + i % 26);
        return new String(c);
    }

    private static final String[] NONE = {};

    @Test
    public void giopMinorAboveTheServerMaximumFails() throws Exception {
        server = Orbs.server("com.ibm.CORBA.MaxGIOPMinor", "1");
        client = Orbs.client();
        EchoServant servant = new EchoServant();
        server.connect(servant);
        // The server's IOR says 1.1 and the client keeps to it; a 1.2 profile gets a MessageError.
        assertEquals("x", echo((ObjectImpl) client.string_to_object(server.object_to_string(servant)), "x"));
        try {
            echo(at(client, servant, server.objectToIOR(servant).getProfile().getPort()), "y");
            fail();
        } catch (COMM_FAILURE e) {
        }
        assertEquals(1, servant.calls);
    }

    @Test
    public void locateRequestPrecedesTheFirstRequest() throws Exception {
        EchoServant servant = new EchoServant(), gone = new EchoServant();
        ObjectImpl stub = relayed(servant, NONE, "com.ibm.CORBA.enableLocateRequest", "true");
        assertEquals("a", echo(stub, "a"));
        assertEquals("b", echo(stub, "b"));
        assertEquals(1, relay.seen[0][3]);
        assertEquals(2, relay.seen[0][0]);
        server.connect(gone);
        ObjectImpl goneStub = at(client, gone, server.objectToIOR(gone).getProfile().getPort());
        server.disconnect(gone);
        try {
            echo(goneStub, "x");
            fail();
        } catch (OBJECT_NOT_EXIST e) {
        }
        // OBJECT_FORWARD from an LSD plugin, then LOC_NEEDS_ADDRESSING_MODE and NEEDS_ADDRESSING_MODE.
        com.ibm.CORBA.iiop.ORB lsd = Orbs.server("com.ibm.CORBA.ORBPluginClass." + Lsd.class.getName(), "");
        com.ibm.CORBA.iiop.ORB other = Orbs.client("com.ibm.CORBA.enableLocateRequest", "true",
                "com.ibm.CORBA.GIOPAddressingDisposition", "1");
        try {
            Lsd.to = server.objectToIOR(servant);
            assertEquals("c", echo(at(other, servant, lsd.getTransportManager().getListenerPort()), "c"));
            assertEquals(3, servant.calls);
        } finally {
            Orbs.destroy(other);
            Orbs.destroy(lsd);
        }
    }

    public static class Lsd implements com.ibm.CORBA.iiop.LSDPlugin {
        static volatile com.ibm.CORBA.iiop.IOR to;

        public com.ibm.CORBA.iiop.IOR getDirectIOR(byte[] objectKey, String remoteHost, int remotePort) {
            return to;
        }
    }

    @Test
    public void largeMessagesTravelInFragments() throws Exception {
        String big = big();
        // GIOP 1.2 fragments; 1.1 fragments; no fragments, in large-data buffers.
        String[][] props = { { "com.ibm.CORBA.FragmentSize", "1024", "com.ibm.CORBA.FragmentTimeout", "1" },
            { "com.ibm.CORBA.FragmentSize", "4000", "com.ibm.CORBA.MaxGIOPMinor", "1" },
            { "com.ibm.CORBA.FragmentSize", "0", "com.ibm.CORBA.LargeDataBufferSize", "300000" } };
        for (int i = 0; i < props.length; i++) {
            ObjectImpl stub = relayed(new EchoServant(), props[i], props[i]);
            assertEquals(big, echo(stub, big));
            int expected = i == 0 ? 200 : i == 1 ? 50 : 0;
            assertTrue(relay.seen[0][7] >= expected && relay.seen[0][7] < expected * 2 + 1);
            assertEquals(relay.seen[0][7], relay.await(1, 7, relay.seen[0][7]));
            tearDown();
        }
        // A reply whose fragments stop coming: NO_RESPONSE after FragmentTimeout.
        ObjectImpl stub = relayed(new EchoServant(), NONE, props[0]);
        relay.dropFragments = true;
        try {
            echo(stub, big);
            fail();
        } catch (NO_RESPONSE e) {
            assertEquals(1229126402, e.minor);
        }
    }

    @Test
    public void cancelBetweenFragmentsDropsTheRequest() throws Exception {
        EchoServant servant = new EchoServant();
        ObjectImpl stub = relayed(servant, NONE, "com.ibm.CORBA.RequestTimeout", "2");
        relay.cancel = true;
        try {
            echo(stub, big());
            fail();
        } catch (NO_RESPONSE e) {
        }
        assertEquals(0, servant.calls);
        assertEquals("x", echo(stub, "x"));
    }

    @Test
    public void waitsEndWithNoResponse() throws Exception {
        ObjectImpl stub = relayed(new EchoServant(), NONE, "com.ibm.CORBA.RequestTimeout", "1",
                "com.ibm.CORBA.AllowUserInterrupt", "true", "com.ibm.CORBA.ConnectTimeout", "1");
        org.omg.CORBA.portable.OutputStream out = stub._request("sleep", true);
        out.write_long(3000);
        try {
            stub._invoke(out);
            fail();
        } catch (NO_RESPONSE e) {
            assertEquals(1229126401, e.minor);
            assertEquals(CompletionStatus.COMPLETED_MAYBE, e.completed);
        }
        // The client cancels the request it no longer waits for.
        assertEquals(1, relay.await(0, 2, 1));
        final Thread caller = Thread.currentThread();
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                caller.interrupt();
            }
        }.start();
        out = stub._request("sleep", true);
        out.write_long(3000);
        try {
            stub._invoke(out);
            fail();
        } catch (NO_RESPONSE e) {
            assertEquals(1229126403, e.minor);
        }
        Thread.interrupted();
        // A listener whose backlog is full takes no more connections: ConnectTimeout ends the wait.
        ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Socket[] fill = new Socket[3];
        try {
            for (int i = 0; i < fill.length; i++) {
                fill[i] = new Socket();
                try {
                    fill[i].connect(full.getLocalSocketAddress(), 300);
                } catch (java.io.IOException e) {
                }
            }
            try {
                echo((ObjectImpl) client.IORToObject(new com.ibm.rmi.IOR(client, EchoServant.ID, "127.0.0.1", full.getLocalPort(),
                        new com.ibm.CORBA.iiop.ObjectKey("x".getBytes()), null)), "x");
                fail();
            } catch (COMM_FAILURE e) {
                assertEquals(1229124361, e.minor);
            }
        } finally {
            full.close();
            for (int i = 0; i < fill.length; i++)
                fill[i].close();
        }
    }

    @Test
    public void idleConnectionsAreReclaimed() throws Exception {
        server = Orbs.server("com.ibm.CORBA.MaxOpenConnections", "1");
        client = Orbs.client("com.ibm.CORBA.MaxOpenConnections", "1");
        com.ibm.CORBA.iiop.ORB other = Orbs.server(), second = Orbs.client();
        try {
            EchoServant a = new EchoServant(), b = new EchoServant();
            server.connect(a);
            other.connect(b);
            ObjectImpl sa = (ObjectImpl) client.string_to_object(server.object_to_string(a));
            ObjectImpl sb = (ObjectImpl) client.string_to_object(other.object_to_string(b));
            int pa = server.getTransportManager().getListenerPort(), pb = other.getTransportManager().getListenerPort();
            assertEquals("a", echo(sa, "a"));
            Connection ca = client.getTransportManager().getConnection("127.0.0.1", pa);
            assertEquals("b", echo(sb, "b"));
            assertTrue(ca.isClosed());
            assertFalse(client.getTransportManager().getConnection("127.0.0.1", pb).isClosed());
            assertEquals("a", echo(sa, "a"));
            // The server keeps one connection: a second client's makes it send CloseConnection on the first.
            ca = client.getTransportManager().getConnection("127.0.0.1", pa);
            assertEquals("c", echo((ObjectImpl) second.string_to_object(server.object_to_string(a)), "c"));
            for (int i = 0; i < 100 && !ca.isClosed(); i++)
                Thread.sleep(50);
            assertTrue(ca.isClosed());
            assertEquals("a", echo(sa, "a"));
        } finally {
            Orbs.destroy(second);
            Orbs.destroy(other);
        }
    }

    @Test
    public void connectionContextsAndCodeSets() throws Exception {
        String text = "gr\u00fc\u00df \u20ac \u4e2d\u6587 \u0416";
        String[] modes = { "once", "always" };
        for (int i = 0; i < modes.length; i++) {
            String[] props = { "com.ibm.CORBA.ORBCharEncoding", "UTF8", "com.ibm.CORBA.SendConnectionContexts", modes[i] };
            ObjectImpl stub = relayed(new EchoServant(), props, props);
            assertEquals(text, echo(stub, text));
            assertEquals(text, echo(stub, text));
            // The first request carries the connection contexts; "always" sends them again.
            int first = ((Integer) relay.requestSizes.get(0)).intValue(), next = ((Integer) relay.requestSizes.get(1)).intValue();
            assertTrue(i == 0 ? next < first : next == first);
            // The client knows the server's version from the first reply.
            Connection conn = client.getTransportManager().getConnection("127.0.0.1", relay.ss.getLocalPort());
            assertEquals(com.ibm.rmi.util.PartnerVersionUtil.getORB_MAJOR(), conn.getPartnerMajor());
            tearDown();
        }
    }
}
