/*
 * Tests portable interceptors. An ORB created with the INIT property runs Initializer, which
 * allocates a PICurrent slot, registers a policy factory and registers one Recorder as client,
 * server and IOR interceptor. Recorder appends "point op" strings to the shared events list, and
 * each test compares events.toString() with an exact sequence, so both the order of interception
 * points and the exact text matter. The static fields carry state between the interceptor and the
 * tests: slot and savedInfo are set by the latest pre_init, forwardTo is read once by
 * send_request, and target is written by receive_request. tearDown destroys the ORBs and clears
 * events. codecStruct checks a CDR encapsulation codec from the CodecFactory.
 */
package com.ibm.rmi.pi;

import com.ibm.rmi.poa.POATest.Hello;
import com.ibm.rmi.test.EchoServant;
import com.ibm.rmi.test.Orbs;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ServantObject;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.CurrentHelper;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class InterceptorTest {
    /**
     * POLICY is the only policy type Factory is registered for. CONTEXT serves both as the request
     * service context id and as the IOR component tag.
     */
    static final int POLICY = 0x1234, CONTEXT = 0x49424d99;
    /**
     * Vector's methods are synchronized, so server-side points running on ORB threads can append
     * while the test thread reads.
     */
    static final Vector events = new Vector();
    static int slot;
    static ORBInitInfo savedInfo;
    /**
     * send_request reads this and sets it to null, so each assignment forwards exactly one
     * request.
     */
    static org.omg.CORBA.Object forwardTo;
    /**
     * receive_request stores the most-derived interface followed by two is_a results with no
     * separators, e.g. "IDL:test/Echo:1.0truefalse".
     */
    static String target;

    /**
     * Records the points as "point op". send_request passes the PICurrent slot's string in a
     * service context and forwards once to forwardTo; receive_request notes what the target is and
     * refuses "add". References get a component of tag CONTEXT.
     */
    public static class Recorder extends LocalObject implements ClientRequestInterceptor, ServerRequestInterceptor,
            IORInterceptor {
        public String name() {
            return "recorder";
        }

        public void destroy() {
        }

        public void establish_components(IORInfo info) {
            // Each reference made by an ORB carrying this interceptor gets a one-byte component
            // with tag CONTEXT, which send_request then looks up on the target.
            info.add_ior_component(new TaggedComponent(CONTEXT, new byte[1]));
        }

        public void send_request(ClientRequestInfo ri) throws ForwardRequest {
            // The result is discarded; the lookup checks that the target reference carries the
            // CONTEXT component, which the interceptor spec reports as BAD_PARAM when absent.
            ri.get_effective_component(CONTEXT);
            String v = "";
            try {
                Any a = ri.get_slot(slot);
                // Only a string Any is used. An unset slot holds a tk_null Any, and that case,
                // like InvalidSlot, leaves v as "".
                v = a.type().kind() == TCKind.tk_string ? a.extract_string() : "";
            } catch (InvalidSlot e) {
            }
            // The slot string travels as the context bytes; receive_request_service_contexts turns
            // them back into a String so the server-side event shows it.
            ri.add_request_service_context(new ServiceContext(CONTEXT, v.getBytes()), false);
            // v is appended with no separator, so setSlot values start with a space: " s1" gives
            // "send_request echo s1", and "" gives "send_request deny".
            events.add("send_request " + ri.operation() + v);
            org.omg.CORBA.Object f = forwardTo;
            // Clearing before throwing means the re-sent request passes through send_request again
            // without a second forward, giving two send_request events for one call.
            forwardTo = null;
            if (f != null)
                throw new ForwardRequest(f);
        }

        public void send_poll(ClientRequestInfo ri) {
        }

        public void receive_reply(ClientRequestInfo ri) {
            events.add("receive_reply " + ri.operation());
        }

        public void receive_exception(ClientRequestInfo ri) {
            // any is true when the received exception Any carries a tk_except TypeCode; it is
            // appended straight after the id, as in "IDL:omg.org/CORBA/NO_PERMISSION:1.0true".
            boolean any = ri.received_exception().type().kind() == TCKind.tk_except;
            events.add("receive_exception " + ri.operation() + " " + ri.received_exception_id() + any);
        }

        public void receive_other(ClientRequestInfo ri) {
            events.add("receive_other " + ri.operation());
        }

        public void receive_request_service_contexts(ServerRequestInfo ri) {
            events.add("rrsc " + ri.operation() + new String(ri.get_request_service_context(CONTEXT).context_data));
        }

        public void receive_request(ServerRequestInfo ri) {
            events.add("receive_request " + ri.operation());
            // is_a is asked for a base id the servants list and for an id they do not list, so
            // target ends in "truefalse".
            target = ri.target_most_derived_interface() + ri.target_is_a("IDL:test/Base:1.0")
                    + ri.target_is_a("IDL:x:1.0");
            if (ri.operation().equals("add"))
                throw new NO_PERMISSION(88, CompletionStatus.COMPLETED_NO);
        }

        public void send_reply(ServerRequestInfo ri) {
            events.add("send_reply " + ri.operation());
        }

        public void send_exception(ServerRequestInfo ri) {
            events.add("send_exception " + ri.operation() + " " + ri.reply_status());
        }

        public void send_other(ServerRequestInfo ri) {
            events.add("send_other " + ri.operation());
        }
    }

    public static class Initializer extends LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo info) {
            // Kept so initializerPoliciesSlots can show that the info refuses allocate_slot_id
            // once initialization is over.
            savedInfo = info;
            slot = info.allocate_slot_id();
            Recorder r = new Recorder();
            info.register_policy_factory(POLICY, new Factory());
            try {
                info.add_client_request_interceptor(r);
                info.add_server_request_interceptor(r);
                info.add_ior_interceptor(r);
                // A second Recorder has the same name "recorder", so the ORB throws DuplicateName.
                // That event is recorded first, and the first Recorder stays the only one
                // registered.
                info.add_server_request_interceptor(new Recorder());
            } catch (DuplicateName e) {
                events.add("DuplicateName " + e.name);
            }
            try {
                // Using PICurrent's slots inside pre_init fails; the exception's class name,
                // BAD_INV_ORDER in initializerPoliciesSlots, becomes the second event.
                CurrentHelper.narrow(info.resolve_initial_references("PICurrent")).get_slot(slot);
            } catch (Exception e) {
                events.add(e.getClass().getName());
            }
        }

        public void post_init(ORBInitInfo info) {
        }
    }

    /** Makes policies of its type holding the Any they were made with. */
    public static class Factory extends LocalObject implements PolicyFactory, Policy {
        Any value;

        /**
         * type is ignored because the ORB only routes POLICY here; for POLICY + 1 the test expects
         * PolicyError with reason 0 without this factory being involved.
         */
        public Policy create_policy(int type, Any value) {
            Factory p = new Factory();
            p.value = value;
            return p;
        }

        public int policy_type() {
            return POLICY;
        }

        public Policy copy() {
            return this;
        }

        public void destroy() {
        }
    }

    private org.omg.CORBA.ORB orb, server;

    @After
    public void tearDown() {
        Orbs.destroy(orb);
        Orbs.destroy(server);
        events.clear();
    }

    /**
     * The initializer property's value is empty; the ORB reads the class from the property name.
     */
    private static final String INIT = "org.omg.PortableInterceptor.ORBInitializerClass." + Initializer.class.getName();

    private static com.ibm.CORBA.iiop.ORB init(boolean listen) {
        // A server ORB gets a listener and can serve remote calls; a client ORB only makes calls.
        return listen ? Orbs.server(INIT, "") : Orbs.client(INIT, "");
    }

    private static Current current(org.omg.CORBA.ORB orb) throws Exception {
        return CurrentHelper.narrow(orb.resolve_initial_references("PICurrent"));
    }

    /** Sets the slot to the string and forgets the events so far. */
    private static void setSlot(org.omg.CORBA.ORB orb, String value) throws Exception {
        Any a = orb.create_any();
        a.insert_string(value);
        current(orb).set_slot(slot, a);
        events.clear();
    }

    /** J11: the initializer's checks, policies from its factory, PICurrent slots per thread. */
    @Test
    public void initializerPoliciesSlots() throws Exception {
        orb = init(false);
        // Both events come from pre_init while the ORB was being initialized.
        assertEquals("[DuplicateName recorder, " + BAD_INV_ORDER.class.getName() + "]", events.toString());
        Any a = orb.create_any();
        a.insert_long(7);
        // assertSame shows the Any reaches the policy as the same object, not a copy.
        assertSame(a, ((Factory) orb.create_policy(POLICY, a)).value);
        try {
            orb.create_policy(POLICY + 1, a);
            fail();
        } catch (PolicyError e) {
            assertEquals(0, e.reason);
        }
        try {
            // After initialization the saved ORBInitInfo raises OBJECT_NOT_EXIST on use.
            savedInfo.allocate_slot_id();
            fail();
        } catch (OBJECT_NOT_EXIST e) {
        }

        final Current pic = current(orb);
        // A slot never set on this thread reads as a tk_null Any.
        assertEquals(TCKind.tk_null, pic.get_slot(slot).type().kind());
        pic.set_slot(slot, a);
        assertSame(a, pic.get_slot(slot));
        final Any[] other = new Any[1];
        // PICurrent slots are per thread: the value set above is invisible to a new thread, which
        // sees tk_null.
        Thread t = new Thread() {
            public void run() {
                try {
                    other[0] = pic.get_slot(slot);
                } catch (InvalidSlot e) {
                }
            }
        };
        t.start();
        t.join();
        assertEquals(TCKind.tk_null, other[0].type().kind());
        try {
            // pre_init allocates one slot, so slot + 1 is not a valid id and raises InvalidSlot.
            pic.set_slot(slot + 1, a);
            fail();
        } catch (InvalidSlot e) {
        }
    }

    /**
     * J11: a remote call runs the points in order and the slot and service context get through;
     * a forward from send_request; exceptions from the servant and from receive_request.
     */
    @Test
    public void remoteCallOrderForwardAndExceptions() throws Exception {
        server = init(true);
        // Both ORBs run Initializer, so client points are recorded by orb and server points by
        // server in one list.
        orb = init(false);
        EchoServant a = new EchoServant(), b = new EchoServant();
        server.connect(a);
        server.connect(b);
        ObjectImpl ref = (ObjectImpl) orb.string_to_object(server.object_to_string(a));
        setSlot(orb, " s1");
        assertEquals("hi", EchoServant.echo(ref, "hi"));
        // Expected order for one call: the server's rrsc, receive_request and send_reply come
        // before the client's receive_reply.
        String ok = "rrsc echo s1, receive_request echo, send_reply echo, receive_reply echo]";
        assertEquals("[send_request echo s1, " + ok, events.toString());

        // The forward goes to b; a has already served the first echo, so each servant ends with
        // one call.
        forwardTo = orb.string_to_object(server.object_to_string(b));
        events.clear();
        EchoServant.echo(ref, "hi");
        assertEquals("[send_request echo s1, send_request echo s1, " + ok, events.toString());
        assertEquals(1, a.calls);
        assertEquals(1, b.calls);

        // An empty slot string makes the later events plain operation names, e.g. "send_request
        // deny".
        setSlot(orb, "");
        try {
            // The servant's deny raises NO_PERMISSION with minor 77, which reaches the client
            // unchanged.
            ref._invoke(ref._request("deny", true));
            fail();
        } catch (NO_PERMISSION e) {
            assertEquals(77, e.minor);
        }
        try {
            // fail raises a user exception, seen by the client as ApplicationException;
            // send_exception reports reply status 2 here against 1 for system exceptions.
            ref._invoke(ref._request("fail", true));
            fail();
        } catch (ApplicationException e) {
        }
        try {
            ref._invoke(ref._request("add", true));
            fail();
        } catch (NO_PERMISSION e) {
            assertEquals(88, e.minor);
        }
        // ref stays forwarded to b, so deny and fail reach b, which already had one call, making
        // 3; add is stopped in receive_request and never reaches it.
        assertEquals(3, b.calls);
        String x = "receive_exception deny IDL:omg.org/CORBA/NO_PERMISSION:1.0true";
        assertEquals("[send_request deny, rrsc deny, receive_request deny, send_exception deny 1, " + x
                + ", send_request fail, rrsc fail, receive_request fail, send_exception fail 2, receive_exception fail "
                + EchoServant.FAILED_ID + "true, send_request add, rrsc add, receive_request add, send_exception add 1, "
                + x.replace("deny", "add") + "]", events.toString());
    }

    /**
     * J11: a call within one ORB runs the client and server points; a forward moves the next
     * call; with NoLocalInterceptors none run.
     */
    @Test
    public void localCallOrderAndForward() throws Exception {
        // One listening ORB both serves and calls the objects, so these calls stay within the ORB.
        orb = init(true);
        EchoServant a = new EchoServant(), b = new EchoServant();
        orb.connect(a);
        orb.connect(b);
        ObjectImpl ref = (ObjectImpl) orb.string_to_object(orb.object_to_string(a));
        setSlot(orb, " s2");
        // _servant_preinvoke runs the client points and the server's rrsc and receive_request;
        // _servant_postinvoke runs send_reply and receive_reply.
        ServantObject so = ref._servant_preinvoke("echo", EchoServant.class);
        assertSame(a, so.servant);
        ref._servant_postinvoke(so);
        assertEquals("[send_request echo s2, rrsc echo s2, receive_request echo, send_reply echo, receive_reply echo]",
                events.toString());

        forwardTo = b;
        // A forward from send_request makes preinvoke return null; the next preinvoke targets b.
        assertNull(ref._servant_preinvoke("echo", EchoServant.class));
        so = ref._servant_preinvoke("echo", EchoServant.class);
        assertSame(b, so.servant);
        ref._servant_postinvoke(so);

        // With NoLocalInterceptors set, a local call records no events even though the initializer
        // is installed.
        server = Orbs.server(INIT, "", "com.ibm.CORBA.NoLocalInterceptors", "true");
        server.connect(a = new EchoServant());
        ref = (ObjectImpl) server.string_to_object(server.object_to_string(a));
        events.clear();
        ref._servant_postinvoke(ref._servant_preinvoke("echo", EchoServant.class));
        assertEquals(0, events.size());
    }

    /**
     * J11: a forward from send_request on a call within the ORB to a POA object reaches the target
     * there, or in another ORB; receive_request asks the target servant its interfaces.
     */
    @Test
    public void localPOAForwardAndTarget() throws Exception {
        orb = init(true);
        server = init(true);
        Hello a = new Hello(), b = new Hello(), c = new Hello();
        ObjectImpl ref = (ObjectImpl) reference(orb, "a", a);
        forwardTo = reference(orb, "b", b);
        // The first preinvoke is forwarded and returns null; since b is in the same ORB the
        // reference stays local.
        assertNull(ref._servant_preinvoke("echo", Hello.class));
        assertTrue(ref._is_local());
        ServantObject so = ref._servant_preinvoke("echo", Hello.class);
        assertSame(b, so.servant);
        ref._servant_postinvoke(so);
        // The first id comes from Hello._all_interfaces, and the two is_a results show the target
        // servant was asked.
        assertEquals("IDL:test/Echo:1.0truefalse", target);

        forwardTo = orb.string_to_object(server.object_to_string(reference(server, "c", c)));
        // Forwarding to an object in the server ORB turns the reference remote, so the echo after
        // it goes over IIOP and sets c.thread.
        assertNull(ref._servant_preinvoke("echo", Hello.class));
        assertFalse(ref._is_local());
        assertEquals("x", EchoServant.echo(ref, "x"));
        assertNotNull(c.thread);
    }

    /** A reference to the servant, active in a new child POA of the ORB's RootPOA. */
    private static org.omg.CORBA.Object reference(org.omg.CORBA.ORB orb, String name, Hello servant) throws Exception {
        POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        // The manager is activated first so calls on the new POA are not held.
        root.the_POAManager().activate();
        // Each name is used once per ORB: a and b in orb and c in server, because a POA cannot
        // have two children with the same name.
        POA poa = root.create_POA(name, root.the_POAManager(), new Policy[0]);
        return poa.id_to_reference(poa.activate_object(servant));
    }

    /** J11: a codec round-trips an Any holding a struct, with and without its TypeCode. */
    @Test
    public void codecStruct() throws Exception {
        orb = Orbs.client();
        TypeCode tc = orb.create_struct_tc("IDL:test/Point:1.0", "Point", new StructMember[] {
                new StructMember("x", orb.get_primitive_tc(TCKind.tk_long), null),
                new StructMember("name", orb.create_string_tc(0), null) });
        OutputStream os = orb.create_output_stream();
        // Writing the long and then the string follows the member order of tc, so read_value below
        // decodes them as x = -3 and name = "p".
        os.write_long(-3);
        os.write_string("p");
        Any a = orb.create_any();
        a.read_value(os.create_input_stream(), tc);

        CodecFactory cf = CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory"));
        // A CDR encapsulation codec for GIOP version 1.2.
        Codec codec = cf.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
        // encode carries the TypeCode with the value, so decode rebuilds the Any alone;
        // encode_value leaves it out and decode_value needs tc.
        Any back = codec.decode(codec.encode(a));
        assertTrue(back.equal(a) && tc.equal(back.type()));
        assertTrue(codec.decode_value(codec.encode_value(a), tc).equal(a));
        try {
            // Input that is not a valid encapsulation of an Any raises FormatMismatch.
            codec.decode(new byte[] { 2, 0, 0, 0 });
            fail();
        } catch (FormatMismatch e) {
        }
        try {
            // Bytes that cannot be read as a value of tc raise TypeMismatch.
            codec.decode_value(new byte[] { 0, 0, 0, 0, 0, 0, 0, 1 }, tc);
            fail();
        } catch (TypeMismatch e) {
        }
        try {
            // The factory has no codec for minor version 3 and raises UnknownEncoding.
            cf.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 3));
            fail();
        } catch (UnknownEncoding e) {
        }
    }
}
