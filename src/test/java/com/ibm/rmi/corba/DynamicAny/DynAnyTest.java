/*
 * Tests the ORB's DynAny support against a struct S { long n; string s; } built once per test in
 * setUp, alongside enum, sequence, union, fixed, value and exception TypeCodes built inline. setUp
 * needs a live client ORB, a DynAnyFactory from its initial references and the struct TypeCode,
 * and tearDown destroys that ORB after each test. Each test makes DynAnys from an Any or from a
 * bare TypeCode, moves the cursor with seek, next and rewind, and changes components with the
 * insert operations or the narrowed interfaces. It then checks the result through to_any, either
 * by equal against an expected Any or by reading its marshalled stream field by field.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.test.Orbs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactory;
import org.omg.DynamicAny.DynAnyFactoryHelper;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;
import org.omg.DynamicAny.DynEnum;
import org.omg.DynamicAny.DynEnumHelper;
import org.omg.DynamicAny.DynFixedHelper;
import org.omg.DynamicAny.DynSequence;
import org.omg.DynamicAny.DynSequenceHelper;
import org.omg.DynamicAny.DynStruct;
import org.omg.DynamicAny.DynStructHelper;
import org.omg.DynamicAny.DynUnion;
import org.omg.DynamicAny.DynUnionHelper;
import org.omg.DynamicAny.DynValue;
import org.omg.DynamicAny.DynValueHelper;
import org.omg.DynamicAny.NameValuePair;

import static org.junit.Assert.*;

public class DynAnyTest {
    private ORB orb;
    private DynAnyFactory factory;
    /**
     * Struct TypeCode S { long n; string s; } shared by struct(), walkAndChange and errors.
     */
    private TypeCode tc;

    @Before
    public void setUp() throws Exception {
        orb = Orbs.client();
        factory = DynAnyFactoryHelper.narrow(orb.resolve_initial_references("DynAnyFactory"));
        tc = orb.create_struct_tc("IDL:S:1.0", "S", new StructMember[] {
            new StructMember("n", orb.get_primitive_tc(TCKind.tk_long), null),
            new StructMember("s", orb.get_primitive_tc(TCKind.tk_string), null) });
    }

    @After
    public void tearDown() {
        Orbs.destroy(orb);
    }

    /**
     * Builds an Any of type S by marshalling n then s, in member order, into a stream and reading
     * that stream back under tc; struct(7, "old") gives an Any whose first component is 7 and
     * second is "old".
     */
    private Any struct(int n, String s) {
        OutputStream out = orb.create_output_stream();
        out.write_long(n);
        out.write_string(s);
        Any a = orb.create_any();
        a.read_value(out.create_input_stream(), tc);
        return a;
    }

    /** J12: read, walk and change a struct; an empty sequence from its TypeCode. */
    @Test
    public void walkAndChange() throws Exception {
        // A new DynAny's cursor starts at component 0, so get_long reads member n without a seek.
        DynAny d = factory.create_dyn_any(struct(7, "old"));
        assertEquals(2, d.component_count());
        assertEquals(7, d.get_long());
        assertTrue(d.seek(1));
        assertEquals("old", d.get_string());
        d.insert_string("new");
        // Only member s was changed, so the Any from to_any must equal a freshly built struct(7,
        // "new").
        assertTrue(d.to_any().equal(struct(7, "new")));

        // A sequence DynAny made from a TypeCode alone starts empty: no components, and it
        // marshals as a length of 0.
        DynAny seq = factory.create_dyn_any_from_type_code(orb.create_sequence_tc(0, orb.get_primitive_tc(TCKind.tk_long)));
        assertEquals(0, seq.component_count());
        assertEquals(0, seq.to_any().create_input_stream().read_ulong());
    }

    /** TypeMismatch, InvalidValue and InconsistentTypeCode where the specification raises them. */
    @Test
    public void errors() throws Exception {
        // seek(1) puts the cursor on the string member, so reading it as a long must raise
        // TypeMismatch.
        DynAny d = factory.create_dyn_any_from_type_code(tc);
        d.seek(1);
        try {
            d.get_long();
            fail();
        } catch (TypeMismatch e) {
        }
        // next from the last component fails, which leaves no current component, so the insert
        // that follows must raise InvalidValue.
        assertFalse(d.next());
        try {
            d.insert_string("x");
            fail();
        } catch (InvalidValue e) {
        }
        try {
            // A primitive long has no components, so asking it for a current component raises
            // TypeMismatch.
            factory.create_dyn_any_from_type_code(orb.get_primitive_tc(TCKind.tk_long)).current_component();
            fail();
        } catch (TypeMismatch e) {
        }
        try {
            // The factory must refuse a Principal TypeCode with InconsistentTypeCode.
            factory.create_dyn_any_from_type_code(orb.get_primitive_tc(TCKind.tk_Principal));
            fail();
        } catch (InconsistentTypeCode e) {
        }
    }

    /** Setting a union's discriminator activates the member it selects. */
    @Test
    public void unionMember() throws Exception {
        Any one = orb.create_any();
        one.insert_long(1);
        Any two = orb.create_any();
        two.insert_long(2);
        // Union U switch (long) { case 1: long n; case 2: string s; }, made from its TypeCode
        // alone.
        DynAny u = factory.create_dyn_any_from_type_code(orb.create_union_tc("IDL:U:1.0", "U",
            orb.get_primitive_tc(TCKind.tk_long), new UnionMember[] {
                new UnionMember("n", one, orb.get_primitive_tc(TCKind.tk_long), null),
                new UnionMember("s", two, orb.get_primitive_tc(TCKind.tk_string), null) }));
        // Component 0 of a union is the discriminator; a union made from its TypeCode starts with
        // the first label, 1.
        assertEquals(1, u.get_long());
        // Writing discriminator 2 selects member s, which appears as component 1 holding an empty
        // string.
        u.insert_long(2);
        assertTrue(u.seek(1));
        assertEquals("", u.get_string());
        u.rewind();
        // Discriminator 3 matches no label and the union has no default case, so no member is
        // active and only the discriminator remains, one component.
        u.insert_long(3);
        assertEquals(1, u.component_count());
    }

    /** Each kind narrows to its interface, whose operations change the value to_any gives. */
    @Test
    public void interfaces() throws Exception {
        TypeCode lng = orb.get_primitive_tc(TCKind.tk_long);
        DynEnum e = DynEnumHelper.narrow(factory.create_dyn_any_from_type_code(orb.create_enum_tc("IDL:E:1.0", "E", new String[] { "A", "B", "C" })));
        e.set_as_string("B");
        // B is the second of A, B, C, so the enum marshals as the ulong 1; an unknown name such as
        // D raises InvalidValue.
        assertEquals(1, e.to_any().create_input_stream().read_ulong());
        try {
            e.set_as_string("D");
            fail();
        } catch (InvalidValue x) {
        }

        DynStruct s = DynStructHelper.narrow(factory.create_dyn_any(struct(7, "x")));
        NameValuePair[] m = s.get_members();
        assertEquals("s", m[1].id);
        // set_members must match the TypeCode's member names, so renaming member s to t is a
        // TypeMismatch.
        m[1].id = "t";
        try {
            s.set_members(m);
            fail();
        } catch (TypeMismatch x) {
        }

        DynSequence q = DynSequenceHelper.narrow(factory.create_dyn_any_from_type_code(orb.create_sequence_tc(0, lng)));
        // Growing an empty sequence to three fills it with default longs; the stream holds the
        // length 3 and then three zeros, whose bitwise OR is 0 only if every one is 0.
        q.set_length(3);
        org.omg.CORBA.portable.InputStream in = q.to_any().create_input_stream();
        assertEquals(3, in.read_ulong());
        assertEquals(0, in.read_long() | in.read_long() | in.read_long());

        Any one = orb.create_any();
        one.insert_long(1);
        Any two = orb.create_any();
        two.insert_long(2);
        DynUnion u = DynUnionHelper.narrow(factory.create_dyn_any_from_type_code(orb.create_union_tc("IDL:U:1.0", "U", lng,
            new UnionMember[] { new UnionMember("n", one, lng, null), new UnionMember("s", two, orb.get_primitive_tc(TCKind.tk_string), null) })));
        // Discriminator value 2 is the label of member s, so member_name reports s.
        u.set_discriminator(factory.create_dyn_any(two));
        assertEquals("s", u.member_name());

        // fixed<4,2> holds four digits with two after the point, exactly enough for 12.34.
        DynAny f = factory.create_dyn_any_from_type_code(orb.create_fixed_tc((short) 4, (short) 2));
        DynFixedHelper.narrow(f).set_value("12.34");
        assertEquals(new java.math.BigDecimal("12.34"), f.to_any().extract_fixed());

        Any a = orb.create_any();
        // V's TypeCode lists n as a long and next as a recursive reference to V itself, matching
        // V's two fields.
        a.insert_Value(new V(), orb.create_value_tc("IDL:V:1.0", "V", (short) 0, null, new org.omg.CORBA.ValueMember[] {
            new org.omg.CORBA.ValueMember("n", null, null, null, lng, null, (short) 1),
            new org.omg.CORBA.ValueMember("next", null, null, null, orb.create_recursive_tc("IDL:V:1.0"), null, (short) 1) }));
        DynValue v = DynValueHelper.narrow(factory.create_dyn_any(a));
        assertFalse(v.is_null());
        v.set_to_null();
        assertTrue(v.is_null());
        // After set_to_null the Any from to_any carries a null value.
        assertNull(v.to_any().extract_Value());

        // A long double DynAny built from its TypeCode keeps that kind in the Any it gives back.
        assertEquals(TCKind.tk_longdouble, factory.create_dyn_any_from_type_code(orb.get_primitive_tc(TCKind.tk_longdouble)).to_any().type().kind());
    }

    /**
     * Java form of value type V used by interfaces and exceptionAndValue: n matches the long
     * member and next the recursive member.
     */
    public static class V implements java.io.Serializable {
        int n;
        V next;
    }

    /** An exception carries its repository id and an aliased member; a value type its header, its value members start null. */
    @Test
    public void exceptionAndValue() throws Exception {
        TypeCode alias = orb.create_alias_tc("IDL:L:1.0", "L", orb.get_primitive_tc(TCKind.tk_long));
        // Exception E with one member n whose type is the alias L of long.
        TypeCode ex = orb.create_exception_tc("IDL:E:1.0", "E", new StructMember[] { new StructMember("n", alias, null) });
        OutputStream out = orb.create_output_stream();
        // An exception marshals its repository id first and then its members, so the stream holds
        // the id and then 5.
        out.write_string("IDL:E:1.0");
        out.write_long(5);
        Any a = orb.create_any();
        a.read_value(out.create_input_stream(), ex);
        DynAny d = factory.create_dyn_any(a);
        // The cursor starts on the first member, and that member's alias type still reads as a
        // long.
        assertEquals(5, d.get_long());
        assertTrue(d.copy().to_any().equal(a));

        ((org.omg.CORBA_2_3.ORB) orb).register_value_factory("IDL:V:1.0", new org.omg.CORBA.portable.ValueFactory() {
            // Reads V's state in the order its TypeCode lists the members: the long n, then next
            // as a nested value.
            public java.io.Serializable read_value(org.omg.CORBA_2_3.portable.InputStream in) {
                V v = new V();
                v.n = in.read_long();
                v.next = (V) in.read_value();
                return v;
            }
        });
        // A value DynAny made from V's TypeCode, with n typed as the alias L.
        DynAny v = factory.create_dyn_any_from_type_code(orb.create_value_tc("IDL:V:1.0", "V", (short) 0, null,
            new org.omg.CORBA.ValueMember[] { new org.omg.CORBA.ValueMember("n", null, null, null, alias, null, (short) 1),
                new org.omg.CORBA.ValueMember("next", null, null, null, orb.create_recursive_tc("IDL:V:1.0"), null, (short) 1) }));
        assertTrue(v.seek(1));
        // Component 1 is next; it starts null, so it has no components.
        assertEquals(0, v.current_component().component_count());
        v.rewind();
        v.insert_long(9);
        // Only n was set to 9, and extracting the value gives back a V with that n.
        assertEquals(9, ((V) v.to_any().extract_Value()).n);
    }
}
