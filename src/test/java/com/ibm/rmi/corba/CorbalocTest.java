/*
 * Resolves corbaloc: and corbaname: strings on a client ORB against objects a server ORB publishes
 * as INS services, and checks the BAD_PARAM minor codes for malformed strings. Context is a
 * one-name naming context published as NameService so corbaname can look a name up on it. The echo
 * helper retries on RemarshalException because a URL reference may answer its first call with a
 * location forward. tearDown destroys the client before the server.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.test.EchoServant;
import com.ibm.rmi.test.Orbs;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundHelper;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;

import static org.junit.Assert.*;

/** J4, URL part: corbaloc: and corbaname: strings given to string_to_object. */
public class CorbalocTest {
    private com.ibm.CORBA.iiop.ORB server, client;

    @After
    public void tearDown() {
        if (client != null)
            Orbs.destroy(client);
        if (server != null)
            Orbs.destroy(server);
    }

    /** A naming context that knows one name: resolve_str(name) gives the object. */
    static class Context extends ObjectImpl implements InvokeHandler {
        String name;
        org.omg.CORBA.Object obj;

        public String[] _ids() {
            return new String[] { NamingContextExtHelper.id() };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            // Only resolve_str is served; the whole name string read is compared with the one name
            // known.
            if (!op.equals("resolve_str"))
                throw new org.omg.CORBA.BAD_OPERATION(op);
            OutputStream out;
            if (in.read_string().equals(name)) {
                out = rh.createReply();
                out.write_Object(obj);
            } else {
                // Any other name gets a NotFound user exception, which the client is expected to
                // surface as BAD_PARAM.
                out = rh.createExceptionReply();
                NotFoundHelper.write(out, new NotFound(NotFoundReason.missing_node, new org.omg.CosNaming.NameComponent[0]));
            }
            return out;
        }
    }

    /** EchoServant.echo as a generated stub calls it: again after a location forward. */
    static String echo(org.omg.CORBA.Object obj, String s) throws Exception {
        // Repeats the call after each RemarshalException until it returns; any other exception
        // leaves the loop and the test.
        while (true) {
            try {
                return EchoServant.echo(obj, s);
            } catch (org.omg.CORBA.portable.RemarshalException e) {
            }
        }
    }

    @Test
    public void urlsReachServedObjects() throws Exception {
        server = Orbs.server();
        EchoServant echo = new EchoServant();
        server.connect(echo);
        server.publishINSService("Echo", echo);
        String addr = "127.0.0.1:" + server.getTransportManager().getListenerPort();
        client = Orbs.client();
        // The key is the name the servant was published under, not its object key.
        org.omg.CORBA.Object obj = client.string_to_object("corbaloc:iiop:" + addr + "/Echo");
        assertEquals("ins", echo(obj, "ins"));
        // The first address is dead, the second answers; the key is the escaped object key.
        byte[] key = server.objectToIOR(echo).getProfile().getObjectKeyObject().getBytes();
        StringBuffer esc = new StringBuffer();
        // Each key byte becomes % and two hex digits; for example a byte of -1 gives (-1 >> 4) &
        // 0xf = 15 and -1 & 0xf = 15, so %ff.
        for (int i = 0; i < key.length; i++)
            esc.append('%').append(Integer.toHexString((key[i] >> 4) & 0xf)).append(Integer.toHexString(key[i] & 0xf));
        // The empty protocol before 1.1@ stands for iiop; the first address is a free port with no
        // listener, so the ORB must move on to the second.
        obj = client.string_to_object("corbaloc::1.1@127.0.0.1:" + Orbs.freePort() + ",iiop:" + addr + "/" + esc);
        assertEquals("key", EchoServant.echo(obj, "key"));

        Context ctx = new Context();
        ctx.name = "a/b.c";
        ctx.obj = echo;
        server.connect(ctx);
        server.publishINSService("NameService", ctx);
        // %2f unescapes to a slash, so the context receives the string a/b.c and matches it.
        obj = client.string_to_object("corbaname:iiop:" + addr + "#a%2fb.c");
        assertEquals("name", echo(obj, "name"));
        try {
            client.string_to_object("corbaname:iiop:" + addr + "#x");
            fail();
        } catch (BAD_PARAM e) {
            // 1330446346 is 0x4f4d0000 | 10, the same minor expected below for an unknown rir:
            // name.
            assertEquals(1330446346, e.minor);
        }
    }

    @Test
    public void rirAndMalformedStrings() throws Exception {
        client = Orbs.client();
        // rir: resolves through resolve_initial_references and must return the very same object.
        assertSame(client.resolve_initial_references("RootPOA"), client.string_to_object("corbaloc:rir:/RootPOA"));
        // The inputs cover an empty or missing address, a non-numeric port, a port over 65535, an
        // unknown protocol, an empty address after a comma, an unclosed IPv6 bracket, version 2.0,
        // a truncated or non-hex escape, and an unknown rir name.
        String[] bad = { "corbaloc:iiop:", "corbaloc:iiop:/Echo", "corbaloc:iiop:h:x/k", "corbaloc:iiop:h:99999/k",
                "corbaloc:foo:h/k", "corbaloc:iiop:h,/k", "corbaloc:iiop:[::1/k", "corbaloc:iiop:2.0@h/k", "corbaloc:iiop:h/%4", "corbaloc:iiop:h/%g0",
                "corbaloc:rir:/NoSuch" };
        // Offsets OR'd into 0x4f4d0000, one per string above: 8 for the address and protocol
        // cases, 9 for the two bad escapes, 10 for the unknown rir name.
        int[] minor = { 8, 8, 8, 8, 8, 8, 8, 8, 9, 9, 10 };
        for (int i = 0; i < bad.length; i++) {
            try {
                client.string_to_object(bad[i]);
                fail(bad[i]);
            } catch (BAD_PARAM e) {
                assertEquals(bad[i], 0x4f4d0000 | minor[i], e.minor);
            }
        }
    }
}
