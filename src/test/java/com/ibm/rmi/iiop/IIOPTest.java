/*
 * Runs a server and a client ORB in one JVM, connects an EchoServant, or a Tie wrapping one, in
 * the server, and calls it through a stub the client builds from the stringified reference.
 * connect() fills the server and client fields, and tearDown destroys whichever is set, both after
 * each test and between passes of callsAnswer. Calls go through call(), which resends on
 * RemarshalException as generated stubs do, or through EchoServant.echo. The last test needs no
 * server: it aims a reference at a refused port and times the retries.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.test.EchoServant;
import com.ibm.rmi.test.Orbs;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

import static org.junit.Assert.*;

/** J3: serve and call objects over IIOP between two ORBs. */
public class IIOPTest {
    private com.ibm.CORBA.iiop.ORB server, client;

    @After
    public void tearDown() {
        if (server != null)
            Orbs.destroy(server);
        if (client != null)
            Orbs.destroy(client);
    }

    /**
     * Sets both fields before returning, so tearDown can destroy them even if the test then fails;
     * clientProps are key/value pairs.
     */
    private ObjectImpl connect(EchoServant servant, String... clientProps) {
        server = Orbs.server();
        client = Orbs.client(clientProps);
        server.connect(servant);
        return (ObjectImpl) client.string_to_object(server.object_to_string(servant));
    }

    /** A call as a stub makes it: sent again after a RemarshalException. */
    private static InputStream call(ObjectImpl stub, String op, String arg) throws Exception {
        // A RemarshalException asks for the request to be built again, so the loop marshals op and
        // arg from scratch until a reply or another exception comes.
        while (true) {
            try {
                OutputStream out = stub._request(op, true);
                if (arg != null)
                    out.write_string(arg);
                return stub._invoke(out);
            } catch (RemarshalException e) {
            }
        }
    }

    @Test
    public void callsAnswer() throws Exception {
        // GIOP 1.2, 1.1, 1.2 again (0 is below the accepted range), and 1.2 with a ProfileAddr and
        // a ReferenceAddr target, which the server (KeyAddr) answers with NEEDS_ADDRESSING_MODE.
        String[][] props = { { "com.ibm.CORBA.MaxGIOPMinor", "2" }, { "com.ibm.CORBA.MaxGIOPMinor", "1" },
            { "com.ibm.CORBA.MaxGIOPMinor", "0" }, { "com.ibm.CORBA.GIOPAddressingDisposition", "1" },
            { "com.ibm.CORBA.GIOPAddressingDisposition", "2" } };
        // Each configuration gets a fresh pair of ORBs, and tearDown at the end of the pass
        // destroys them.
        for (int i = 0; i < props.length; i++) {
            EchoServant servant = new EchoServant();
            ObjectImpl stub = connect(servant, props[i]);
            assertEquals("hello", call(stub, "echo", "hello").read_string());
            // Sent without the retry loop: the echo above has already settled version and
            // addressing, so add has to succeed at the first attempt.
            OutputStream out = stub._request("add", true);
            out.write_long(2);
            out.write_long(40);
            assertEquals(42, stub._invoke(out).read_long());
            if (i == 0) { // the delegate's own request form: createRequest, then invoke(ClientRequest)
                com.ibm.CORBA.iiop.ClientDelegate cd = (com.ibm.CORBA.iiop.ClientDelegate) stub._get_delegate();
                com.ibm.CORBA.iiop.ClientRequest req = cd.createRequest(stub, "echo", true);
                ((OutputStream) req).write_string("direct");
                assertEquals("direct", ((InputStream) cd.invoke(req)).read_string());
            }
            try {
                call(stub, "fail", null);
                fail();
            } catch (ApplicationException e) {
                assertEquals(EchoServant.FAILED_ID, e.getId());
                assertEquals(EchoServant.FAILED_ID, e.getInputStream().read_string());
                assertEquals("failed on purpose", e.getInputStream().read_string());
            }
            try {
                call(stub, "deny", null);
                fail();
            } catch (NO_PERMISSION e) {
                assertEquals(77, e.minor);
                assertEquals(CompletionStatus.COMPLETED_YES, e.completed);
            }
            // A oneway request: _invoke returns null without a reply, so awaitPing, bounded by
            // 5000, shows the message arrived.
            out = stub._request("ping", false);
            out.write_string("ping " + i);
            assertNull(stub._invoke(out));
            assertEquals("ping " + i, servant.awaitPing(5000));
            // Not in the stub's ids: the server answers.
            assertTrue(stub._is_a("IDL:omg.org/CORBA/Object:1.0"));
            assertFalse(stub._is_a("IDL:test/Other:1.0"));
            // Destroys this pass's ORBs; the next connect replaces the fields.
            tearDown();
        }
        // Clearing the fields stops the @After tearDown from destroying the last pair a second
        // time.
        server = client = null;
    }

    @Test
    public void negotiatedCodeSetCarriesText() throws Exception {
        // Client UTF-8, server ISO 8859-1 converting to UTF-8: strings travel in UTF-8 both ways.
        ObjectImpl stub = connect(new EchoServant(), "com.ibm.CORBA.ORBCharEncoding", "UTF8");
        assertEquals("h\u00e9llo \u20ac", EchoServant.echo(stub, "h\u00e9llo \u20ac"));
    }

    @Test
    public void concurrentCallsShareTheConnection() throws Exception {
        final ObjectImpl stub = connect(new EchoServant());
        // Shared slot for the last mismatch or exception from any thread; a reply handed to the
        // wrong caller shows up as a string with another tag.
        final String[] errors = new String[1];
        Thread[] threads = new Thread[6];
        // Six threads make 50 echoes each, all through the one stub and so its one client
        // connection.
        for (int t = 0; t < threads.length; t++) {
            final String tag = "t" + t + "-";
            threads[t] = new Thread() {
                public void run() {
                    try {
                        for (int i = 0; i < 50; i++)
                            if (!EchoServant.echo(stub, tag + i).equals(tag + i))
                                errors[0] = tag + i;
                    } catch (Exception e) {
                        errors[0] = e.toString();
                    }
                }
            };
            threads[t].start();
        }
        for (int t = 0; t < threads.length; t++)
            threads[t].join();
        // Read after every join, so each thread's write is visible here.
        assertNull(errors[0]);
    }

    @Test
    public void disconnectedObjectDoesNotExist() throws Exception {
        EchoServant servant = new EchoServant();
        ObjectImpl stub = connect(servant);
        // _non_existent asks the server: false while the servant is connected, true once
        // disconnect removes it.
        assertFalse(stub._non_existent());
        server.disconnect(servant);
        assertTrue(stub._non_existent());
        try {
            EchoServant.echo(stub, "x");
            fail();
        } catch (OBJECT_NOT_EXIST e) {
        }
        // The disconnected servant also reports itself non-existent locally.
        assertTrue(servant._non_existent());
    }

    /** An RMI-IIOP style Tie (an ObjectImpl) that serves through an EchoServant. */
    public static class EchoTie extends ObjectImpl implements javax.rmi.CORBA.Tie {
        /**
         * Every request is passed to this EchoServant, which supplies the ids and the operations.
         */
        private final EchoServant impl = new EchoServant();

        public String[] _ids() {
            return impl._ids();
        }

        public OutputStream _invoke(String op, InputStream in, org.omg.CORBA.portable.ResponseHandler rh) {
            return impl._invoke(op, in, rh);
        }

        public org.omg.CORBA.Object thisObject() {
            return this;
        }

        public void deactivate() {
            _orb().disconnect(this);
        }

        public org.omg.CORBA.ORB orb() {
            return _orb();
        }

        /**
         * Connecting is what makes the Tie reachable; deactivate undoes it through the ORB it was
         * connected to.
         */
        public void orb(org.omg.CORBA.ORB orb) {
            orb.connect(this);
        }

        public void setTarget(java.rmi.Remote target) {
        }

        public java.rmi.Remote getTarget() {
            return null;
        }
    }

    @Test
    public void tieIsServed() throws Exception {
        server = Orbs.server();
        client = Orbs.client();
        EchoTie tie = new EchoTie();
        // orb(server) connects the tie, so object_to_string can stringify it.
        tie.orb(server);
        ObjectImpl stub = (ObjectImpl) client.string_to_object(server.object_to_string(tie));
        assertEquals("tie", EchoServant.echo(stub, "tie"));
        // deactivate disconnects the tie from the server, and the client's next existence check
        // sees that.
        tie.deactivate();
        assertTrue(stub._non_existent());
    }

    @Test
    public void connectFailuresAreRetried() throws Exception {
        // Two retries, each after a 300 ms delay, so the failure cannot come before about 600 ms.
        client = Orbs.client("com.ibm.CORBA.requestRetriesCount", "2", "com.ibm.CORBA.requestRetriesDelay", "300");
        // Port 1: refused, and out of the range a client socket could connect to itself on.
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(client, EchoServant.ID, "127.0.0.1", 1,
                new com.ibm.CORBA.iiop.ObjectKey("x".getBytes()), null);
        org.omg.CORBA.Object obj = client.IORToObject(ior);
        long start = System.currentTimeMillis();
        try {
            EchoServant.echo(obj, "x");
            fail();
        } catch (COMM_FAILURE e) {
            // COMPLETED_NO: no connection was made, so the request never reached a server.
            assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
        }
        assertTrue(System.currentTimeMillis() - start >= 600);
    }
}
