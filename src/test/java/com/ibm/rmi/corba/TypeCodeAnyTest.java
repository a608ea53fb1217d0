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
    public void recursiveTypeCodeMarshals() throws Exception {
        TypeCode node = orb.create_struct_tc("IDL:test/Node:1.0", "Node", new StructMember[] {
            new StructMember("value", orb.get_primitive_tc(TCKind.tk_long), null),
            new StructMember("kids", orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:test/Node:1.0")), null) });
        assertSame(node, node.member_type(1).content_type());
        OutputStream os = orb.create_output_stream();
        os.write_TypeCode(node);
        TypeCode read = os.create_input_stream().read_TypeCode();
        assertTrue(read.equal(node) && node.equal(read));
        assertSame(read, read.member_type(1).content_type());

        // A value: Node{1, [Node{2, []}]}.
        Any any = orb.create_any();
        OutputStream vs = any.create_output_stream();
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
        assertFalse(alias.equal(rec));
        assertTrue(alias.equivalent(rec) && rec.equivalent(alias));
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
            any.extract_long();
            fail();
        } catch (BAD_OPERATION e) {
        }
        assertEquals("text", any.extract_string());
    }
}
