/*
 * Tests TypeCodes and Anys as user code builds them: a struct record marshalled big-endian and
 * read from a hand-built little-endian buffer, a union with several labels and a default,
 * fixed-point values, a recursive struct TypeCode, alias and compact TypeCode comparison, and
 * extraction of the wrong type. writeRecord and checkRecord write and read the record in
 * recordType's member order, and several tests pass values through streams with writeRecord and
 * checkRecord on either side.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.test.Orbs;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

import static org.junit.Assert.*;

/** J9: TypeCodes and Anys as a user builds and marshals them. */
public class TypeCodeAnyTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own ORB, which destroy()
     * ends.
     */
    private final com.ibm.CORBA.iiop.ORB orb = Orbs.init(null);

    @After
    public void destroy() {
        Orbs.destroy(orb);
    }

    /** struct Rec { long l; string s; wstring w; sequence<double> d; Color c; } */
    private TypeCode recordType() {
        TypeCode color = orb.create_enum_tc("IDL:test/Color:1.0", "Color", new String[] { "red", "green", "blue" });
        return orb.create_struct_tc("IDL:test/Rec:1.0", "Rec", new StructMember[] {
            new StructMember("l", orb.get_primitive_tc(TCKind.tk_long), null),
            new StructMember("s", orb.get_primitive_tc(TCKind.tk_string), null),
            new StructMember("w", orb.get_primitive_tc(TCKind.tk_wstring), null),
            new StructMember("d", orb.create_sequence_tc(0, orb.get_primitive_tc(TCKind.tk_double)), null),
            new StructMember("c", color, null) });
    }

    /**
     * Writes Rec's fields in member order: the sequence as length 2 followed by its doubles, and
     * Color as the long 2, the third enumerator, blue.
     */
    private static void writeRecord(OutputStream os) {
        os.write_long(-7);
        os.write_string("caf\u00e9");
        os.write_wstring("\u65e5\u672c");
        os.write_ulong(2);
        os.write_double(1.5);
        os.write_double(-2.25);
        os.write_long(2);
    }

    private static void checkRecord(InputStream in) {
        assertEquals(-7, in.read_long());
        assertEquals("caf\u00e9", in.read_string());
        assertEquals("\u65e5\u672c", in.read_wstring());
        assertEquals(2, in.read_ulong());
        assertEquals(1.5, in.read_double(), 0);
        assertEquals(-2.25, in.read_double(), 0);
        assertEquals(2, in.read_long());
    }

    @Test
    public void structAnyRoundTrips() {
        TypeCode tc = recordType();
        Any any = orb.create_any();
        OutputStream os = any.create_output_stream();
        writeRecord(os);
        any.read_value(os.create_input_stream(), tc);
        checkRecord(any.create_input_stream());

        // The Any and its TypeCode inside another Any, through a stream and back.
        Any outer = orb.create_any();
        outer.insert_any(any);
        OutputStream wire = orb.create_output_stream();
        wire.write_any(outer);
        Any back = wire.create_input_stream().read_any().extract_any();
        assertTrue(back.type().equal(tc));
        assertTrue(back.equal(any));
        checkRecord(back.create_input_stream());
    }

    @Test
    public void littleEndianStructAny() {
        // The record of writeRecord, little-endian, from offset 3 of the buffer; the wstring
        // carries a byte-order mark.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(64).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Counted from offset 3: the long -7, then the string length 5 covering caf, the byte 0xe9
        // and the terminating zero.
        b.put(new byte[3]).putInt(-7).putInt(5).put(new byte[] { 'c', 'a', 'f', (byte) 0xe9, 0 });
        // Position 19 is offset 16 from the start, aligning the wstring length to 4; its 6 bytes
        // are the byte-order mark and two two-byte characters, low byte first.
        b.position(19);
        // Position 31 is offset 28, aligning the sequence length to 4, and position 35 is offset
        // 32, aligning the doubles to 8.
        b.putInt(6).put(new byte[] { (byte) 0xff, (byte) 0xfe, (byte) 0xe5, 0x65, 0x2c, 0x67 }).position(31);
        b.putInt(2).position(35);
        b.putDouble(1.5).putDouble(-2.25).putInt(2);
        Any any = orb.create_any();
        // The stream covers from offset 3 up to the last byte written, so its length is the end
        // position minus 3.
        any.read_value(new com.ibm.rmi.iiop.CDRInputStream(orb, b.array(), 3, b.position() - 3, true, 2), recordType());
        checkRecord(any.create_input_stream());
    }

    @Test
    public void unionAndFixedValues() throws Exception {
        // union U switch (long) { case 1: string s; case 2: case 3: double d; default: octet o; }
        Any[] labels = new Any[4];
        // Labels 1, 2 and 3 are longs; the octet 0 in the fourth slot marks the default case,
        // which default_index reports as 3.
        for (int i = 0; i < 4; i++) {
            labels[i] = orb.create_any();
            if (i < 3)
                labels[i].insert_long(i + 1);
            else
                labels[i].insert_octet((byte) 0);
        }
        TypeCode dbl = orb.get_primitive_tc(TCKind.tk_double);
        TypeCode u = orb.create_union_tc("IDL:test/U:1.0", "U", orb.get_primitive_tc(TCKind.tk_long), new org.omg.CORBA.UnionMember[] {
            new org.omg.CORBA.UnionMember("s", labels[0], orb.get_primitive_tc(TCKind.tk_string), null),
            new org.omg.CORBA.UnionMember("d", labels[1], dbl, null),
            new org.omg.CORBA.UnionMember("d", labels[2], dbl, null),
            new org.omg.CORBA.UnionMember("o", labels[3], orb.get_primitive_tc(TCKind.tk_octet), null) });
        assertEquals(3, u.default_index());
        OutputStream os = orb.create_output_stream();
        os.write_TypeCode(u);
        // Two union values: discriminator 3 selects d and carries 0.5, while 9 matches no label
        // and falls to the default octet 4.
        os.write_long(3);
        os.write_double(0.5);
        os.write_long(9);
        os.write_octet((byte) 4);
        InputStream in = os.create_input_stream();
        TypeCode read = in.read_TypeCode();
        assertTrue(read.equal(u));
        Any a = orb.create_any();
        a.read_value(in, read);
        Any b = orb.create_any();
        b.read_value(in, read);
        InputStream ain = a.create_input_stream();
        assertEquals(3, ain.read_long());
        assertEquals(0.5, ain.read_double(), 0);
        InputStream bin = b.create_input_stream();
        assertEquals(9, bin.read_long());
        assertEquals(4, bin.read_octet());

        Any f = orb.create_any();
        // fixed<6,2> fits -123.45, five digits with two after the point; the value must survive
        // write_any and read_any unchanged.
        f.insert_fixed(new java.math.BigDecimal("-123.45"), orb.create_fixed_tc((short) 6, (short) 2));
        os = orb.create_output_stream();
        os.write_any(f);
        Any fb = os.create_input_stream().read_any();
        assertEquals(new java.math.BigDecimal("-123.45"), fb.extract_fixed());
        assertTrue(fb.equal(f));
    }

    @Test
    public void recursiveTypeCodeMarshals() throws Exception {
        TypeCode node = orb.create_struct_tc("IDL:test/Node:1.0", "Node", new StructMember[] {
            new StructMember("value", orb.get_primitive_tc(TCKind.tk_long), null),
            new StructMember("kids", orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:test/Node:1.0")), null) });
        // The recursive TypeCode in kids resolves to the enclosing Node itself, and the same must
        // hold after the TypeCode is marshalled and read back.
        assertSame(node, node.member_type(1).content_type());
        OutputStream os = orb.create_output_stream();
        os.write_TypeCode(node);
        TypeCode read = os.create_input_stream().read_TypeCode();
        assertTrue(read.equal(node) && node.equal(read));
        assertSame(read, read.member_type(1).content_type());

        // A value: Node{1, [Node{2, []}]}.
        Any any = orb.create_any();
        OutputStream vs = any.create_output_stream();
        // Node{1, [Node{2, []}]} is written as value 1, kids length 1, value 2, kids length 0.
        vs.write_long(1);
        vs.write_ulong(1);
        vs.write_long(2);
        vs.write_ulong(0);
        any.read_value(vs.create_input_stream(), read);
        InputStream in = any.create_input_stream();
        assertEquals(1, in.read_long());
        assertEquals(1, in.read_ulong());
        assertEquals(2, in.read_long());
        assertEquals(0, in.read_ulong());
    }

    @Test
    public void aliasEqualAndEquivalent() throws Exception {
        TypeCode rec = recordType();
        TypeCode alias = orb.create_alias_tc("IDL:test/RecAlias:1.0", "RecAlias", rec);
        // equal treats an alias as a different TypeCode, while equivalent looks through the alias.
        assertFalse(alias.equal(rec));
        assertTrue(alias.equivalent(rec) && rec.equivalent(alias));
        // The compact form drops names and member names, which breaks equal but keeps equivalent;
        // a compacted alias stays an alias.
        TypeCode compact = rec.get_compact_typecode();
        assertEquals("", compact.name());
        assertEquals("", compact.member_name(0));
        assertFalse(compact.equal(rec));
        assertTrue(compact.equivalent(rec));
        assertEquals(TCKind.tk_alias, alias.get_compact_typecode().kind());
    }

    @Test
    public void extractOfAnotherTypeFails() {
        Any any = orb.create_any();
        any.insert_string("text");
        try {
            // A wrong-type extract raises BAD_OPERATION and leaves the string in the Any still
            // readable.
            any.extract_long();
            fail();
        } catch (BAD_OPERATION e) {
        }
        assertEquals("text", any.extract_string());
    }
}
