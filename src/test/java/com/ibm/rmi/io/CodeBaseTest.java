/*
 * Tests that a server can call the calling client's SendingContext CodeBase over an IIOP
 * connection, and that a CodeBase tie answers bases, meta, implementations and get_ir from the
 * classes it can load. serverCallsTheClientsCodeBase starts a server ORB with an echo servant. It
 * makes one echo call from client ORBs built with different properties through callFrom, then asks
 * the server's end of that connection for the client's codebase. The other two tests drive a
 * CodeBase_Tie directly through call, which marshals the arguments into a stream and returns the
 * reply as a stream. tearDown passes all three ORB fields to Orbs.destroy after each test.
 */
package com.ibm.rmi.io;

import com.ibm.org.omg.SendingContext.CodeBase_Tie;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.test.EchoServant;
import com.ibm.rmi.test.Orbs;

import java.io.Serializable;

import javax.rmi.CORBA.Util;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.RepositoryIdHelper;
import org.omg.CORBA.RepositoryIdSeqHelper;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;
import org.omg.CORBA.ValueDefPackage.FullValueDescriptionHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.SendingContext.CodeBasePackage.URLSeqHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class CodeBaseTest {
    /**
     * Gives Sub a serializable superclass, so the repository id of Base is what bases and
     * base_value should report for Sub.
     */
    public static class Base implements Serializable {
        public int a;
        String s;
    }

    /**
     * One transient and one ordinary long: meta must list only b, because the transient field is
     * not part of the serialized state.
     */
    public static class Sub extends Base {
        transient long skipped;
        long b;
    }

    /**
     * Expected ids are computed by the same value handler the ORB uses, so the tests do not depend
     * on the exact id format or hash.
     */
    static String rmiId(Class c) {
        return Util.createValueHandler().getRMIRepositoryID(c);
    }

    private com.ibm.CORBA.iiop.ORB orb, server, client;

    @After
    public void tearDown() {
        Orbs.destroy(orb);
        Orbs.destroy(client);
        Orbs.destroy(server);
    }

    /** Calls echo from a client with the given properties; the server's end of its connection. */
    private Connection callFrom(String ior, String... props) throws Exception {
        client = Orbs.client(props);
        ObjectImpl stub = (ObjectImpl) client.string_to_object(ior);
        OutputStream out = stub._request("echo", true);
        out.write_string("hi");
        // The echo call opens the client's connection to the server, so it has to complete before
        // either transport manager is asked for that connection.
        assertEquals("hi", stub._invoke(out).read_string());
        int port = client.getTransportManager().getConnection("127.0.0.1", server.getTransportManager().getListenerPort()).localPort();
        return server.getTransportManager().getConnection("127.0.0.1", port);
    }

    @Test
    public void serverCallsTheClientsCodeBase() throws Exception {
        server = Orbs.server();
        EchoServant echo = new EchoServant();
        server.connect(echo);
        String ior = server.object_to_string(echo);
        String[] expected = { rmiId(Base.class) };
        // The server sends bases for Sub to the client's CodeBase and gets back the one direct
        // superclass id.
        assertArrayEquals(expected, callFrom(ior).getFVDCodeBase().bases(rmiId(Sub.class)));
        // The first client is destroyed before callFrom replaces the field, so tearDown still
        // reaches every ORB the test made.
        Orbs.destroy(client);
        // With callbacks the client opens no listener: the server calls back over the connection.
        Connection conn = callFrom(ior, "com.ibm.CORBA.enableClientCallbacks", "true");
        assertArrayEquals(expected, conn.getFVDCodeBase().bases(rmiId(Sub.class)));
        assertEquals(expected[0], conn.getFVDCodeBase().meta(rmiId(Sub.class)).base_value);
        // A listener port of 0 shows that the callback-enabled client answered the CodeBase calls
        // without opening a listener.
        assertEquals(0, client.getTransportManager().getListenerPort());
        Orbs.destroy(client);
        try {
            // The server keeps the old Connection, but with its client destroyed a CodeBase call
            // over it ends in COMM_FAILURE.
            conn.getFVDCodeBase().bases(rmiId(Sub.class));
            fail();
        } catch (COMM_FAILURE e) {
        }
        // A client that sends no codebase context leaves the server no CodeBase to call.
        try {
            callFrom(ior, "com.ibm.CORBA.SendingContextRunTimeSupported", "false").getFVDCodeBase();
            fail();
        } catch (BAD_PARAM e) {
            assertEquals(1229124139, e.minor);
        }
    }

    /** Runs op on a CodeBase tie with a repository id (or a sequence of them) and returns the reply. */
    private InputStream call(String op, Object arg) {
        // The anonymous handler reads the ORB through this final local, so both reply kinds are
        // streams from the test's ORB.
        final org.omg.CORBA.ORB o = orb;
        OutputStream args = orb.create_output_stream();
        // A String is written as one repository id, a String[] as a sequence of them, and null
        // writes nothing, for operations such as get_ir that take no argument.
        if (arg instanceof String)
            RepositoryIdHelper.write(args, (String) arg);
        else if (arg != null)
            RepositoryIdSeqHelper.write(args, (String[]) arg);
        ResponseHandler rh = new ResponseHandler() {
            public OutputStream createReply() {
                return o.create_output_stream();
            }

            public OutputStream createExceptionReply() {
                return o.create_output_stream();
            }
        };
        // Each call uses a fresh FVDCodeBaseImpl, so no state carries between calls; the reply
        // stream is turned into an input stream for the helpers to read.
        return new CodeBase_Tie(new FVDCodeBaseImpl())._invoke(op, args.create_input_stream(), rh).create_input_stream();
    }

    @Test
    public void tieAnswersFromTheClasses() {
        orb = Orbs.init(null);
        String sub = rmiId(Sub.class);
        assertArrayEquals(new String[] { rmiId(Base.class) }, RepositoryIdSeqHelper.read(call("bases", sub)));
        // Base's superclass is Object, which bases does not report, so the sequence is empty.
        assertArrayEquals(new String[0], RepositoryIdSeqHelper.read(call("bases", rmiId(Base.class))));
        // The test classes come from the class path, which has no codebase annotation.
        assertArrayEquals(new String[] { "", "" }, URLSeqHelper.read(call("implementations", new String[] { sub, "IDL:omg.org/CosNaming/NameComponent:1.0" })));
        try {
            // A well-formed RMI id whose class cannot be loaded is refused with BAD_PARAM and the
            // minor code asserted below.
            call("bases", "RMI:no.such.Class:0000000000000000");
            fail();
        } catch (BAD_PARAM e) {
            assertEquals(1229124152, e.minor);
        }
        try {
            // An id with the LOCAL: prefix is also refused with BAD_PARAM.
            call("meta", "LOCAL:x");
            fail();
        } catch (BAD_PARAM e) {
        }
        try {
            // An operation name the tie does not serve raises BAD_OPERATION rather than returning
            // a reply.
            call("nothing", null);
            fail();
        } catch (BAD_OPERATION e) {
        }
        // The reply to get_ir carries a null object reference.
        assertNull(call("get_ir", null).read_Object());
    }

    @Test
    public void metaDescribesSerializableFields() throws Exception {
        orb = Orbs.init(null);
        FullValueDescription fvd = FullValueDescriptionHelper.read(call("meta", rmiId(Sub.class)));
        // The name is the class's binary simple name, so it keeps the outer class and the '$'.
        assertEquals("CodeBaseTest$Sub", fvd.name);
        assertEquals(rmiId(Base.class), fvd.base_value);
        assertFalse(fvd.is_custom);
        // Only the fields Sub declares are listed: Base's a and s belong to Base's own
        // description, and transient skipped is left out.
        assertEquals(1, fvd.members.length);
        assertEquals("b", fvd.members[0].name);
        // A Java long maps to the IDL long long kind.
        assertEquals(TCKind.tk_longlong, fvd.members[0].type.kind());
        assertEquals(rmiId(Sub.class), fvd.type.id());
    }
}
