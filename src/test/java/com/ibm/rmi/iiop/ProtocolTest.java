/*
 * Checks GIOP connection behaviour by putting a Relay between client and server ORBs: it forwards
 * whole GIOP messages, tallies each message type per direction and, when told, injects a
 * CancelRequest or swallows the server's Fragment messages. relayed() starts the ORBs and the
 * relay and returns a client reference aimed at the relay's port; at() builds such references for
 * any port from the servant's object key, so server must already be set. Tests assert on the
 * relay's counts, servant.calls, the system exceptions and minor codes the client sees, and the
 * transport managers' connections. tearDown destroys the ORBs and closes the relay's listener, and
 * loops call it between configurations.
 */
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
        // Closing the listener frees its port; the pump threads are daemons and stop when their
        // sockets fail.
        if (relay != null)
            relay.ss.close();
    }

    /**
     * A TCP relay to a server for one connection: counts the message types each way ([0] from
     * the client) and request sizes; can slip a CancelRequest in after a request's first 1.2
     * fragment, and drop the server's fragments.
     */
    static class Relay extends Thread {
        /**
         * Listens on an ephemeral loopback port, which client references from relayed() point at.
         */
        final ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        /**
         * Indexed by direction (0 client to server, 1 server to client) and by the GIOP message
         * type in header byte 7: 0 Request, 2 CancelRequest, 3 LocateRequest, 6 MessageError and 7
         * Fragment are the ones the tests read.
         */
        final int[][] seen = new int[2][8];
        /**
         * Body length of every Request message passed, in arrival order.
         */
        final Vector requestSizes = new Vector();
        /**
         * Set from the test thread and read by the pump threads, hence volatile.
         */
        volatile boolean cancel, dropFragments;
        /**
         * The relay's outgoing socket; its local port is the peer the server sees.
         */
        volatile Socket toServer;
        private final int port;

        Relay(int port) throws Exception {
            this.port = port;
            setDaemon(true);
            start();
        }

        /**
         * Serves one connection only: accepts the client, dials the server, pumps server to client
         * on a daemon thread and client to server on this one. Any exception, a close included,
         * ends it quietly.
         */
        public void run() {
            try {
                final Socket c = ss.accept(), s = toServer = new Socket("127.0.0.1", port);
                Thread back = new Thread() {
                    public void run() {
                        pump(s, c, 1);
                    }
                };
                back.setDaemon(true);
                back.start();
                pump(c, s, 0);
            } catch (Exception e) {
            }
        }

        /**
         * Moves one whole GIOP message per pass: a 12-byte header whose bytes 8 to 11, read
         * big-endian, give the body length, then the body. Each message is counted before the drop
         * check, so dropped fragments are still counted.
         */
        private void pump(Socket from, Socket to, int way) {
            try {
                DataInputStream in = new DataInputStream(from.getInputStream());
                OutputStream out = to.getOutputStream();
                while (true) {
                    byte[] h = new byte[12];
                    in.readFully(h);
                    byte[] body = new byte[java.nio.ByteBuffer.wrap(h, 8, 4).getInt()];
                    in.readFully(body);
                    if (h[7] == 0)
                        requestSizes.add(new Integer(body.length));
                    seen[way][h[7]]++;
                    // Dropped server fragments leave the client holding an incomplete reply.
                    if (way == 1 && dropFragments && h[7] == 7)
                        continue;
                    out.write(h);
                    out.write(body);
                    // Flags bit 2 means more fragments follow; the injected message is a GIOP 1.2
                    // CancelRequest with a 4-byte body copied from the request's first four body
                    // bytes, where a 1.2 request header keeps its request id.
                    if (cancel && h[7] == 0 && (h[6] & 2) != 0)
                        out.write(new byte[] { 'G', 'I', 'O', 'P', 1, 2, 0, 2, 0, 0, 0, 4, body[0], body[1], body[2], body[3] });
                    out.flush();
                }
            } catch (Exception e) {
            }
        }
    }

    /** A reference in orb to the servant (connected in server) at port, over GIOP 1.2. */
    private ObjectImpl at(com.ibm.CORBA.iiop.ORB orb, EchoServant servant, int port) {
        // Takes the object key from the servant's reference in server, so the servant must be
        // connected there; the host and port are replaced.
        com.ibm.CORBA.iiop.ObjectKey key = server.objectToIOR(servant).getProfile().getObjectKeyObject();
        return (ObjectImpl) orb.IORToObject(new com.ibm.rmi.IOR(orb, EchoServant.ID, "127.0.0.1", port, key, null));
    }

    /** Starts server and client; the client reaches the servant through a relay. */
    private ObjectImpl relayed(EchoServant servant, String[] serverProps, String... clientProps) throws Exception {
        server = Orbs.server(serverProps);
        client = Orbs.client(clientProps);
        server.connect(servant);
        // The relay forwards to the server's real listener port.
        relay = new Relay(server.objectToIOR(servant).getProfile().getPort());
        return at(client, servant, relay.ss.getLocalPort());
    }

    /** echo as a stub calls it: sent again after a RemarshalException. */
    private static String echo(ObjectImpl stub, String s) throws Exception {
        // Resends after a RemarshalException, as IIOPTest's call does.
        while (true) {
            try {
                return EchoServant.echo(stub, s);
            } catch (RemarshalException e) {
            }
        }
    }

    /**
     * Calls sleep with 3000; the tests pair it with RequestTimeout 1, so the client stops waiting
     * first.
     */
    private static void sleep(ObjectImpl stub) throws Exception {
        org.omg.CORBA.portable.OutputStream out = stub._request("sleep", true);
        out.write_long(3000);
        stub._invoke(out);
    }

    /**
     * 204800 characters cycling a to z, enough to need many fragments at the sizes used below.
     */
    private static String big() {
        char[] c = new char[200 * 1024];
        for (int i = 0; i < c.length; i++)
            c[i] = (char) ('a' + i % 26);
        return new String(c);
    }

    /**
     * Empty server properties for relayed().
     */
    private static final String[] NONE = {};

    @Test
    public void giopMinorAboveTheServerMaximumFails() throws Exception {
        // A 1.2 request to a 1.1 server: MessageError.
        EchoServant servant = new EchoServant();
        // The server is limited to GIOP 1.1 while the client keeps its default.
        ObjectImpl stub = relayed(servant, new String[] { "com.ibm.CORBA.MaxGIOPMinor", "1" });
        try {
            echo(stub, "y");
            fail();
        } catch (COMM_FAILURE e) {
        }
        // Exactly one MessageError came back, and the servant never ran.
        assertEquals(1, relay.seen[1][6]);
        assertEquals(0, servant.calls);
    }

    @Test
    public void locateRequestPrecedesTheFirstRequest() throws Exception {
        EchoServant servant = new EchoServant(), gone = new EchoServant();
        ObjectImpl stub = relayed(servant, NONE, "com.ibm.CORBA.enableLocateRequest", "true");
        assertEquals("a", echo(stub, "a"));
        assertEquals("b", echo(stub, "b"));
        // With locate requests enabled, one LocateRequest precedes the first of the two Requests
        // and the second call sends none.
        assertEquals(1, relay.seen[0][3]);
        assertEquals(2, relay.seen[0][0]);
        server.connect(gone);
        // Aimed straight at the server's port, not through the relay, so the relay counts above
        // stay as they are.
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
            // lsd answers with OBJECT_FORWARD to the servant's reference in server, and other,
            // using ProfileAddr, has to switch addressing mode before the call lands; calls
            // reaches 3 with a, b and c.
            assertEquals("c", echo(at(other, servant, lsd.getTransportManager().getListenerPort()), "c"));
            assertEquals(3, servant.calls);
        } finally {
            Orbs.destroy(other);
            Orbs.destroy(lsd);
        }
    }

    public static class Lsd implements com.ibm.CORBA.iiop.LSDPlugin {
        /**
         * Static so the plugin instance the ORB creates sees the reference the test sets; volatile
         * because the ORB's threads read it.
         */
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
            // At one byte a character, 204800/1024 gives the lower bound 200 and 204800/4000
            // roughly 50; the check allows up to twice that plus one, and 0 for the unfragmented
            // case forces exactly 0.
            int expected = i == 0 ? 200 : i == 1 ? 50 : 0;
            assertTrue(relay.seen[0][7] >= expected && relay.seen[0][7] < expected * 2 + 1);
            // The reply carries the same string, so the server sends as many fragments as the
            // client.
            assertEquals(relay.seen[0][7], relay.seen[1][7]);
            tearDown();
        }
        // Concurrent calls over one connection: the fragments of one 1.1 message stay together.
        for (int minor = 1; minor <= 2; minor++) {
            String[] p = { "com.ibm.CORBA.FragmentSize", "128", "com.ibm.CORBA.MaxGIOPMinor", "" + minor,
                "com.ibm.CORBA.RequestTimeout", "30" };
            final ObjectImpl stub = relayed(new EchoServant(), p, p);
            // One call first, so all threads share the open connection instead of racing to create
            // one.
            echo(stub, "open the connection");
            final Vector wrong = new Vector();
            Thread[] threads = new Thread[16];
            for (int i = 0; i < threads.length; i++) {
                // Lengths of 20000 + 999 * i characters differ for every thread, so a reply built
                // from another call's fragments cannot match.
                final String s = big.substring(i, 20000 + i * 1000);
                threads[i] = new Thread() {
                    public void run() {
                        try {
                            if (!s.equals(echo(stub, s)))
                                wrong.add(s);
                        } catch (Exception e) {
                            wrong.add(e);
                        }
                    }
                };
                threads[i].start();
            }
            for (int i = 0; i < threads.length; i++)
                threads[i].join();
            // The failure message names the minor version and each wrong string or exception.
            assertEquals(minor + " " + wrong, 0, wrong.size());
            tearDown();
        }
        // A reply whose fragments stop coming: NO_RESPONSE after FragmentTimeout.
        ObjectImpl stub = relayed(new EchoServant(), NONE, props[0]);
        // The server's Fragment messages are counted but not forwarded, so the reply never
        // completes.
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
        // The relay follows the big request's first fragment with a CancelRequest for it.
        relay.cancel = true;
        try {
            echo(stub, big());
            fail();
        } catch (NO_RESPONSE e) {
        }
        // The server dropped the cancelled request before dispatching it, and the connection still
        // carries the next call.
        assertEquals(0, servant.calls);
        assertEquals("x", echo(stub, "x"));
    }

    @Test
    public void waitsEndWithNoResponse() throws Exception {
        EchoServant servant = new EchoServant();
        ObjectImpl stub = relayed(servant, NONE, "com.ibm.CORBA.RequestTimeout", "1", "com.ibm.CORBA.AllowUserInterrupt", "true",
                "com.ibm.CORBA.ConnectTimeout", "1");
        try {
            // RequestTimeout 1 ends the wait first; COMPLETED_MAYBE because the request had been
            // sent.
            sleep(stub);
            fail();
        } catch (NO_RESPONSE e) {
            assertEquals(1229126401, e.minor);
            assertEquals(CompletionStatus.COMPLETED_MAYBE, e.completed);
        }
        // The client cancels the request it no longer waits for.
        for (int i = 0; i < 100 && relay.seen[0][2] == 0; i++)
            Thread.sleep(50);
        // The loop above polls up to 100 times at 50 ms for the CancelRequest the client sends
        // after giving up, and exactly one must arrive.
        assertEquals(1, relay.seen[0][2]);
        final Thread caller = Thread.currentThread();
        // Interrupts this thread after 300 ms, while the second sleep call waits; with
        // AllowUserInterrupt that ends the wait with its own minor code.
        new java.util.Timer(true).schedule(new java.util.TimerTask() {
            public void run() {
                caller.interrupt();
            }
        }, 300);
        try {
            sleep(stub);
            fail();
        } catch (NO_RESPONSE e) {
            assertEquals(1229126403, e.minor);
        }
        // Clears the interrupt flag so it cannot disturb later blocking calls on this thread.
        Thread.interrupted();
        // A listener whose backlog is full takes no more connections: ConnectTimeout ends the wait.
        ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        for (int i = 0; i < 3; i++)
            try {
                new Socket().connect(full.getLocalSocketAddress(), 300);
            } catch (java.io.IOException e) {
            }
        try {
            // ConnectTimeout 1 bounds the connect to the full listener, which ends in
            // COMM_FAILURE.
            echo(at(client, servant, full.getLocalPort()), "x");
            fail();
        } catch (COMM_FAILURE e) {
            assertEquals(1229124361, e.minor);
        }
        full.close();
    }

    @Test
    public void idleConnectionsAreReclaimed() throws Exception {
        // Both ends allow one open connection.
        server = Orbs.server("com.ibm.CORBA.MaxOpenConnections", "1");
        client = Orbs.client("com.ibm.CORBA.MaxOpenConnections", "1");
        com.ibm.CORBA.iiop.ORB other = Orbs.server(), second = Orbs.client();
        try {
            EchoServant a = new EchoServant(), b = new EchoServant();
            server.connect(a);
            other.connect(b);
            ObjectImpl sa = (ObjectImpl) client.string_to_object(server.object_to_string(a));
            ObjectImpl sb = (ObjectImpl) client.string_to_object(other.object_to_string(b));
            com.ibm.CORBA.transport.TransportManager tm = client.getTransportManager();
            int pa = server.getTransportManager().getListenerPort();
            assertEquals("a", echo(sa, "a"));
            // Kept so the test can later check that this connection to server was closed.
            Connection ca = tm.getConnection("127.0.0.1", pa);
            Thread.sleep(200); // the reader is done with the reply: the connection is idle
            assertEquals("b", echo(sb, "b"));
            // Opening the connection to other put the client over its limit of one, so the idle
            // connection to server was closed while the new one stays open.
            assertTrue(ca.isClosed());
            assertFalse(tm.getConnection("127.0.0.1", other.getTransportManager().getListenerPort()).isClosed());
            // A closed connection does not strand the reference: the next call opens a new one.
            assertEquals("a", echo(sa, "a"));
            // The server keeps one connection: a second client's makes it send CloseConnection on the first.
            ca = tm.getConnection("127.0.0.1", pa);
            Thread.sleep(200);
            // second's connection puts the server over its limit, and the server closes the
            // client's idle one with CloseConnection, polled for up to 5 s below.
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
        // Latin, euro, CJK and Cyrillic characters, which only survive the trip in UTF-8.
        String text = "gr\u00fc\u00df \u20ac \u4e2d\u6587 \u0416";
        String[] modes = { "once", "always" };
        for (int i = 0; i < modes.length; i++) {
            String[] props = { "com.ibm.CORBA.ORBCharEncoding", "UTF8", "com.ibm.CORBA.SendConnectionContexts", modes[i] };
            ObjectImpl stub = relayed(new EchoServant(), props, props);
            assertEquals(text, echo(stub, text));
            assertEquals(text, echo(stub, text));
            // The first request carries the connection contexts; "always" sends them again.
            assertEquals(i == 1, relay.requestSizes.get(0).equals(relay.requestSizes.get(1)));
            // Each end knows the other's version.
            short major = com.ibm.rmi.util.PartnerVersionUtil.getORB_MAJOR();
            // The client knows its connection by the relay's port, and the server knows its
            // connection by the relay's outgoing local port, the peer it sees.
            assertEquals(major, client.getTransportManager().getConnection("127.0.0.1", relay.ss.getLocalPort()).getPartnerMajor());
            assertEquals(major, server.getTransportManager().getConnection("127.0.0.1", relay.toServer.getLocalPort()).getPartnerMajor());
            tearDown();
        }
    }
}
