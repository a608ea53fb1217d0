package com.ibm.rmi.iiop;

import com.ibm.rmi.test.Orbs;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;

import static org.junit.Assert.*;

/** CDR encoding rules: alignment, byte order, wstrings by GIOP version, TypeCode indirections. */
public class CDRTest {
    private final com.ibm.CORBA.iiop.ORB orb = Orbs.init(null);

    @After
    public void destroy() {
        Orbs.destroy(orb);
    }

    private CDRInputStream in(byte[] b, int offset, boolean little, int minor) {
        return new CDRInputStream(orb, b, offset, b.length - offset, little, minor);
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++)
            b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void alignmentAndByteOrder() {
        CDROutputStream os = new CDROutputStream(orb);
        os.write_octet((byte) 1);
        os.write_short((short) 0x0203);
        os.write_longlong(0x0405060708090a0bL);
        assertArrayEquals(bytes(1, 0, 2, 3, 0, 0, 0, 0, 4, 5, 6, 7, 8, 9, 10, 11), os.toByteArray());

        // Little-endian data starting at offset 3 of the buffer aligns from there; so does an
        // encapsulation, from its byte-order octet.
        byte[] b = bytes(-1, -1, -1, 7, 0, 3, 2, 8, 0, 0, 0, 1, 0, 0, 0, 4, 3, 2, 1, 9);
        CDRInputStream in = in(b, 3, true, 2);
        assertEquals(7, in.read_octet());
        assertEquals(0x0203, in.read_short());
        CDRInputStream enc = in.readEncapsulation();
        assertEquals(0x01020304, enc.read_long());
        assertEquals(9, in.read_octet());
        assertEquals(0, enc.available());
    }

    @Test
    public void wstringsByGIOPVersion() {
        CDROutputStream os = new CDROutputStream(orb, 1);
        os.write_wstring("ab");
        os.write_wchar('c');
        assertArrayEquals(bytes(0, 0, 0, 3, 0, 'a', 0, 'b', 0, 0, 0, 'c'), os.toByteArray());
        os = new CDROutputStream(orb, 2);
        os.write_wstring("ab");
        os.write_wchar('c');
        assertArrayEquals(bytes(0, 0, 0, 4, 0, 'a', 0, 'b', 2, 0, 'c'), os.toByteArray());

        // GIOP 1.1 little-endian: ushorts in the stream's order; GIOP 1.2: a byte-order mark
        // decides, big-endian without one.
        assertEquals("ab", in(bytes(3, 0, 0, 0, 'a', 0, 'b', 0, 0, 0), 0, true, 1).read_wstring());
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
        int last = b.length - 8;
        assertEquals(-1, in(b, last, false, 2).read_long());
        int first = new String(b, "ISO8859_1").indexOf("IDL:test/S2") - 16;
        assertEquals(TCKind._tk_struct, in(b, first, false, 2).read_long());
        assertEquals(first - last - 4, in(b, last + 4, false, 2).read_long());
        TypeCode read = in(b, 0, false, 2).read_TypeCode();
        assertTrue(read.equal(s));
        assertSame(read.member_type(0), read.member_type(1));

        // An indirection outside any enclosing TypeCode.
        try {
            in(bytes(0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xf8), 0, false, 2).read_TypeCode();
            fail();
        } catch (MARSHAL e) {
        }
    }
}
