/*
 * Drives dynamic invocation from a client ORB against an IncServant connected in a server ORB. It
 * covers synchronous invoke with in, inout and out arguments, user and system exceptions reported
 * through the request's environment, deferred requests collected through the ORB or the request
 * itself, and a oneway send. setUp builds fresh ORBs and a reference from the stringified IOR
 * before each test, and tearDown destroys both.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.test.EchoServant;
import com.ibm.rmi.test.Orbs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

import static org.junit.Assert.*;

/**
 * J10: dynamic requests against a remote servant.
 */
public class DIITest {
    /** Adds inc(inout long v, out long old): v becomes v + 1, old the value sent. */
    static class IncServant extends EchoServant {
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            if (!op.equals("inc"))
                return super._invoke(op, in, rh);
            int v = in.read_long();
            OutputStream out = rh.createReply();
            // The new value goes first and the old second, the order the inout and out arguments
            // are added in: 41 in gives 42 then 41.
            out.write_long(v + 1);
            out.write_long(v);
            return out;
        }
    }

    private com.ibm.CORBA.iiop.ORB server, client;
    /**
     * JUnit makes a new test instance per method, so each test connects a fresh servant.
     */
    private IncServant servant = new IncServant();
    private org.omg.CORBA.Object obj;

    @Before
    public void setUp() {
        server = Orbs.server();
        client = Orbs.client();
        server.connect(servant);
        obj = client.string_to_object(server.object_to_string(servant));
    }

    @After
    public void tearDown() {
        Orbs.destroy(client);
        Orbs.destroy(server);
    }

    private TypeCode tc(TCKind k) {
        return client.get_primitive_tc(k);
    }

    /**
     * Builds, without sending, an add request with two long in arguments and a long result.
     */
    private Request add(int a, int b) {
        Request r = obj._request("add");
        r.add_in_arg().insert_long(a);
        r.add_in_arg().insert_long(b);
        r.set_return_type(tc(TCKind.tk_long));
        return r;
    }

    @Test
    public void invoke() {
        Request r = add(2, 3);
        r.invoke();
        // invoke does not throw the servant's errors; they are read from env().exception(), which
        // is null on success.
        assertNull(r.env().exception());
        assertEquals(5, r.return_value().extract_long());

        r = obj._request("inc");
        Any v = r.add_inout_arg();
        v.insert_long(41);
        Any old = r.add_out_arg();
        // The out argument is given only a type code, so the ORB knows how to read its value from
        // the reply.
        old.type(tc(TCKind.tk_long));
        r.invoke();
        assertEquals(42, v.extract_long());
        assertEquals(41, old.extract_long());
    }

    @Test
    public void exceptions() throws Exception {
        Request r = obj._request("fail");
        TypeCode failed = client.create_exception_tc(EchoServant.FAILED_ID, "Failed",
                new StructMember[] { new StructMember("reason", tc(TCKind.tk_string), null) });
        // Listing the exception's type code lets the ORB return it as an UnknownUserException
        // whose Any holds the marshalled exception.
        r.exceptions().add(failed);
        r.invoke();
        Any ex = ((UnknownUserException) r.env().exception()).except;
        assertEquals(EchoServant.FAILED_ID, ex.type().id());
        InputStream in = ex.create_input_stream();
        // The Any's stream starts with the repository id, followed by the reason member.
        assertEquals(EchoServant.FAILED_ID, in.read_string());
        assertEquals("failed on purpose", in.read_string());

        // Not in the exception list.
        r = obj._request("fail");
        r.invoke();
        // Without a matching type code the user exception arrives as the system exception UNKNOWN.
        assertTrue(r.env().exception() instanceof UNKNOWN);

        r = obj._request("deny");
        r.invoke();
        // The servant's NO_PERMISSION reaches the client with its minor code unchanged.
        assertEquals(77, ((NO_PERMISSION) r.env().exception()).minor);

        try {
            // get_response on a request that was never sent deferred must raise BAD_INV_ORDER.
            add(1, 1).get_response();
            fail();
        } catch (BAD_INV_ORDER e) {
        }
    }

    /**
     * The timeout bounds the blocking get_next_response and get_response calls.
     */
    @Test(timeout = 30000)
    public void deferred() throws Exception {
        Request w = obj._request("sleep");
        w.add_in_arg().insert_long(300);
        client.send_multiple_requests_deferred(new Request[] { w });
        // get_next_response blocks until the single outstanding reply arrives.
        assertSame(w, client.get_next_response());

        Request[] reqs = new Request[3];
        for (int i = 0; i < 3; i++) {
            reqs[i] = obj._request("sleep");
            reqs[i].add_in_arg().insert_long(300);
        }
        client.send_multiple_requests_deferred(reqs);
        // Checked at once, none of the 300 ms sleeps can have finished yet.
        assertFalse(client.poll_next_response());
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for at most 10 s until some response is ready.
        while (!client.poll_next_response() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue(client.poll_next_response());
        java.util.List got = new java.util.ArrayList();
        for (int i = 0; i < 3; i++) {
            Request r = client.get_next_response();
            assertNull(r.env().exception());
            got.add(r);
        }
        // Replies may come back in any order, so only membership is checked.
        assertTrue(got.containsAll(java.util.Arrays.asList(reqs)));

        Request r = add(4, 5);
        r.send_deferred();
        // get_response blocks until the reply is in, after which poll_response must report it
        // ready.
        r.get_response();
        assertTrue(r.poll_response());
        assertEquals(9, r.return_value().extract_long());

        r = obj._request("ping");
        r.add_in_arg().insert_string("hi");
        client.send_multiple_requests_oneway(new Request[] { r });
        // A oneway send gets no reply, so the test waits up to 5 s for the servant to record the
        // ping.
        assertEquals("hi", servant.awaitPing(5000));
    }
}
