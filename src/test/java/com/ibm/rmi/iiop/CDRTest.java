/*
 * Exercises the CDR streams directly and over IIOP. The first three tests build CDROutputStream
 * bytes and compare them with literal arrays, or feed literal arrays to CDRInputStream through
 * in(), which reads from a chosen offset with a chosen byte order and GIOP minor version. The
 * value test starts its own pair of ORBs with 64-byte fragments and serves a ValueEcho. It sends
 * values through echo() and counts factory reads in the shared static made. The orb field is
 * created for each test instance and destroyed after each test.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.test.Orbs;

import java.io.Serializable;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueFactory;

import static org.junit.Assert.*;

/**
 * CDR encoding rules: alignment, byte order, wstrings by GIOP version, TypeCode indirections,
 * values and their indirections between two ORBs.
 */
public class CDRTest {
    private final com.ibm.CORBA.iiop.ORB orb = Orbs.init(null);

    @After
    public void destroy() {
        Orbs.destroy(orb);
    }

    /**
     * Wraps b from offset to its end, so alignment counts from offset rather than index 0; little
     * picks the byte order and minor the GIOP 1.x version.
     */
    private CDRInputStream in(byte[] b, int offset, boolean little, int minor) {
        return new CDRInputStream(orb, b, offset, b.length - offset, little, minor);
    }

    /**
     * Narrows each int to a byte, so 0xff and -1 both give the octet 0xff.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++)
            b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void alignmentAndByteOrder() {
        CDROutputStream os = new CDROutputStream(orb);
        // The octet sits at 0; the short aligns to 2, padding byte 1; the longlong aligns to 8,
        // padding bytes 4 to 7 and filling 8 to 15 big-endian.
        os.write_octet((byte) 1);
        os.write_short((short) 0x0203);
        os.write_longlong(0x0405060708090a0bL);
        assertArrayEquals(bytes(1, 0, 2, 3, 0, 0, 0, 0, 4, 5, 6, 7, 8, 9, 10, 11), os.toByteArray());

        // Little-endian data starting at offset 3 of the buffer aligns from there; so does an
        // encapsulation, from its byte-order octet.
        byte[] b = bytes(-1, -1, -1, 7, 0, 3, 2, 8, 0, 0, 0, 1, 0, 0, 0, 4, 3, 2, 1, 9);
        CDRInputStream in = in(b, 3, true, 2);
        assertEquals(7, in.read_octet());
        // Relative to offset 3 the short sits at 2 after one pad byte, and 3,2 read little-endian
        // gives 0x0203.
        assertEquals(0x0203, in.read_short());
        // The length 8 sits at relative 4; then come the encapsulation's octet 1 (little-endian),
        // three pad bytes up to its own 4-boundary, and 4,3,2,1.
        CDRInputStream enc = in.readEncapsulation();
        assertEquals(0x01020304, enc.read_long());
        // The outer stream resumes after the 8 encapsulated bytes, at index 19.
        assertEquals(9, in.read_octet());
        // The encapsulation is used up: its long took every byte after the pad.
        assertEquals(0, enc.available());
    }

    @Test
    public void wstringsByGIOPVersion() {
        // GIOP 1.1: the length counts ushorts including a terminating zero (3 for "ab"), and a
        // wchar is a bare ushort aligned to 2.
        CDROutputStream os = new CDROutputStream(orb, 1);
        os.write_wstring("ab");
        os.write_wchar('c');
        assertArrayEquals(bytes(0, 0, 0, 3, 0, 'a', 0, 'b', 0, 0, 0, 'c'), os.toByteArray());
        // GIOP 1.2: the length counts bytes with no terminator (4), and a wchar is an octet length
        // 2 followed by its bytes, with no padding.
        os = new CDROutputStream(orb, 2);
        os.write_wstring("ab");
        os.write_wchar('c');
        assertArrayEquals(bytes(0, 0, 0, 4, 0, 'a', 0, 'b', 2, 0, 'c'), os.toByteArray());

        // GIOP 1.1 little-endian: ushorts in the stream's order; GIOP 1.2: a byte-order mark
        // decides, big-endian without one.
        assertEquals("ab", in(bytes(3, 0, 0, 0, 'a', 0, 'b', 0, 0, 0), 0, true, 1).read_wstring());
        // The string's six bytes start with the mark 0xff 0xfe, so 'a' and 'b' are little-endian;
        // the wchar that follows has length 2 and no mark, so 0,'c' reads big-endian although the
        // stream is little-endian.
        CDRInputStream in = in(bytes(6, 0, 0, 0, 0xff, 0xfe, 'a', 0, 'b', 0, 2, 0, 'c'), 0, true, 2);
        assertEquals("ab", in.read_wstring());
        assertEquals('c', in.read_wchar());
    }

    @Test
    public void typeCodeIndirections() throws Exception {
        // struct S { S2 a; S2 b; }: the second S2 is an indirection to the first.
        TypeCode s2 = orb.create_struct_tc("IDL:test/S2:1.0", "S2", new StructMember[0]);
        TypeCode s = orb.create_struct_tc("IDL:test/S:1.0", "S", new StructMember[] {
            new StructMember("a", s2, null), new StructMember("b", s2, null) });
        CDROutputStream os = new CDROutputStream(orb);
        os.write_TypeCode(s);
        byte[] b = os.toByteArray();
        // The repeated member is encoded last as the marker -1 followed by a four-byte offset, so
        // together they are the final 8 bytes.
        int last = b.length - 8;
        assertEquals(-1, in(b, last, false, 2).read_long());
        // The first S2's kind comes 16 bytes before its id: the kind, the encapsulation length,
        // the byte-order octet padded to 4, and the id's length.
        int first = new String(b, "ISO8859_1").indexOf("IDL:test/S2") - 16;
        assertEquals(TCKind._tk_struct, in(b, first, false, 2).read_long());
        // The offset is measured from the offset field itself (last + 4) back to that kind, hence
        // first - (last + 4), a negative number.
        assertEquals(first - last - 4, in(b, last + 4, false, 2).read_long());
        TypeCode read = in(b, 0, false, 2).read_TypeCode();
        assertTrue(read.equal(s));
        // Reading resolves the indirection to the TypeCode already built, so both members are one
        // object.
        assertSame(read.member_type(0), read.member_type(1));

        // An indirection outside any enclosing TypeCode.
        try {
            // Marker -1, then offset -8 taken from position 4, which points to -4, before the
            // stream begins.
            in(bytes(0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xf8), 0, false, 2).read_TypeCode();
            fail();
        } catch (MARSHAL e) {
        }
    }

    /** An IDL value type, IDL:demo/Point:1.0. */
    public static class Point implements StreamableValue {
        /**
         * x and y travel as two CDR longs, in the same order in _write and _read.
         */
        int x, y;

        public String[] _truncatable_ids() {
            return new String[] { "IDL:demo/Point:1.0" };
        }

        public void _write(OutputStream os) {
            os.write_long(x);
            os.write_long(y);
        }

        public void _read(InputStream is) {
            x = is.read_long();
            y = is.read_long();
        }

        public TypeCode _type() {
            return null;
        }
    }

    /**
     * Incremented by every PointFactory read on both ORBs and never reset here; valuesOverIIOP
     * expects 2 after one echo.
     */
    static int made = 0;

    public static class PointFactory implements ValueFactory {
        /**
         * Counts the read, then has the stream fill a fresh Point through its _read.
         */
        public Serializable read_value(org.omg.CORBA_2_3.portable.InputStream is) {
            made++;
            return is.read_value(new Point());
        }
    }

    public static class Node implements Serializable {
        Node next;
    }

    /** Reads a value and an Any and writes them back. */
    public static class ValueEcho extends ObjectImpl implements InvokeHandler {
        public String[] _ids() {
            return new String[] { "IDL:test/ValueEcho:1.0" };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            // Reads in the order echo writes, a value then an Any, and replies in that same order.
            Serializable v = ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
            org.omg.CORBA.Any any = in.read_any();
            OutputStream out = rh.createReply();
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(v);
            out.write_any(any);
            return out;
        }
    }

    /** Sends v, and v again in an Any; what comes back. */
    private static Serializable echo(ObjectImpl stub, Serializable v) throws Exception {
        // The Any carries the same v as the value written before it, and assertSame below requires
        // the reply to resolve both to one object.
        OutputStream out = stub._request("echo", true);
        org.omg.CORBA.Any any = stub._orb().create_any();
        any.insert_Value(v);
        ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(v);
        out.write_any(any);
        InputStream in = stub._invoke(out);
        Serializable r = ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
        assertSame(r, in.read_any().extract_Value());
        return r;
    }

    @Test
    public void valuesOverIIOP() throws Exception {
        // In fragments of 64 bytes: indirection offsets count over the whole message.
        com.ibm.CORBA.iiop.ORB server = Orbs.server("com.ibm.CORBA.FragmentSize", "64");
        com.ibm.CORBA.iiop.ORB client = Orbs.client("com.ibm.CORBA.FragmentSize", "64");
        try {
            server.register_value_factory("IDL:demo/Point:1.0", new PointFactory());
            client.register_value_factory("IDL:demo/Point:1.0", new PointFactory());
            ValueEcho servant = new ValueEcho();
            server.connect(servant);
            ObjectImpl stub = (ObjectImpl) client.string_to_object(server.object_to_string(servant));

            // Under its IDL id, read by the factory on both sides into the Point it makes.
            Point p = new Point();
            p.x = 3;
            p.y = 4;
            Point q = (Point) echo(stub, p);
            assertEquals(3, q.x);
            assertEquals(4, q.y);
            // One factory read per side, the server reading p and the client reading the reply;
            // the Any's copy in each message adds no second read.
            assertEquals(2, made);

            // A ring of a nested class (RMI:...CDRTest\U0024Node:...), and a list shared twice.
            Node a = new Node();
            a.next = new Node();
            a.next.next = new Node();
            a.next.next.next = a;
            Node r = (Node) echo(stub, a);
            // The ring survives: three hops return to the same object and one hop does not.
            assertSame(r, r.next.next.next);
            assertNotSame(r, r.next);
            java.util.ArrayList l = new java.util.ArrayList();
            l.add("x");
            // The array holds the same list twice, and both slots come back as one object.
            Object[] o = (Object[]) echo(stub, new Object[] { l, l });
            assertEquals(l, o[0]);
            assertSame(o[0], o[1]);
        } finally {
            Orbs.destroy(client);
            Orbs.destroy(server);
        }
    }
}
