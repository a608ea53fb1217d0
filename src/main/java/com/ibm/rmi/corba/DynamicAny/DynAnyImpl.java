/*
 * Implements every DynAny operation on one shared representation. A leaf keeps its value in the
 * Any field, a constructed value keeps child DynAnyImpls in comps, and index marks the current
 * component for seek, next and the insert and get calls. All state is rebuilt by read from a CDR
 * stream. to_any, copy, assign and equal all go through write, which serializes the tree in CDR
 * order, so values are set by streaming them in rather than by patching fields. For unions, sync
 * runs before counts and writes so the member matches the current discriminator.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.ORB;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * A DynAny of any TypeCode kind the factory accepts. A value without components (basic
 * types, strings, enums, Anys, TypeCodes, object references, fixed) is kept in an Any;
 * structs, exceptions, unions (discriminator and active member), sequences, arrays and value
 * types (members of the concrete bases first) are kept as component DynAnys. Values are read
 * from and written to CDR streams by the TypeCode.
 */
public class DynAnyImpl extends LocalObject implements DynAny {
    /**
     * Creates the Anys and CDR streams that read and write go through.
     */
    protected final ORB orb;
    /**
     * The TypeCode as given, aliases kept; type(), to_any and the leaf Anys report it.
     */
    private final TypeCode type;
    /**
     * The TypeCode with aliases removed, used for all structural queries.
     */
    protected final TypeCode real;
    /**
     * The cached kind of real; it decides every branch in read and write and the kind checks of
     * the insert and get calls.
     */
    private final int kind;
    /**
     * The value of a kind without components. After read, exactly one of value and comps is
     * non-null.
     */
    protected Any value;
    /**
     * Child DynAnys of a constructed kind. For a union, slot 0 is the discriminator and slot 1,
     * when present, the active member.
     */
    protected DynAny[] comps;
    /**
     * The current component position, -1 for none; read resets it to 0 or -1.
     */
    protected int index = -1;
    /** The active union member, -1 for none. */
    protected int member;
    /**
     * True for a null value type. It is also set for a component created without a stream, so
     * default value-type members start null.
     */
    protected boolean nullValue;

    /**
     * A DynAny of the interface of the type's kind holding the value read from in, or the default
     * value when in is null; a default value type component is null (this also ends recursive value types).
     */
    static DynAnyImpl make(ORB orb, TypeCode type, InputStream in, boolean component) {
        // Dispatches on the unaliased kind, so an alias of a struct gets a DynStructImpl while
        // that object still reports the alias TypeCode.
        switch (realType(type).kind().value()) {
        case TCKind._tk_fixed:
            return new DynFixedImpl(orb, type, in, component);
        case TCKind._tk_enum:
            return new DynEnumImpl(orb, type, in, component);
        case TCKind._tk_struct:
        case TCKind._tk_except:
            return new DynStructImpl(orb, type, in, component);
        case TCKind._tk_union:
            return new DynUnionImpl(orb, type, in, component);
        case TCKind._tk_sequence:
            return new DynSequenceImpl(orb, type, in, component);
        case TCKind._tk_array:
            return new DynArrayImpl(orb, type, in, component);
        case TCKind._tk_value:
            return new DynValueImpl(orb, type, in, component);
        case TCKind._tk_value_box:
            return new DynValueBoxImpl(orb, type, in, component);
        default:
            return new DynAnyImpl(orb, type, in, component);
        }
    }

    DynAnyImpl(ORB orb, TypeCode type, InputStream in, boolean component) {
        this.orb = orb;
        // Must be set before read, which consults it for value types. A component without a stream
        // starts null; a top-level DynAny does not.
        nullValue = in == null && component;
        this.type = type;
        real = realType(type);
        kind = real.kind().value();
        // read fills value or comps and sets index, so the state is complete when a subclass
        // constructor continues.
        read(in);
    }

    /**
     * Follows content_type through a chain of aliases; for example, an alias A of an alias B of
     * long gives long. A TypeCode error here becomes BAD_TYPECODE.
     */
    static TypeCode realType(TypeCode tc) {
        try {
            while (tc.kind().value() == TCKind._tk_alias)
                tc = tc.content_type();
            return tc;
        } catch (UserException e) {
            throw bad(null, e);
        }
    }

    /**
     * Logs the cause and returns it wrapped as a BAD_TYPECODE system exception; callers throw the
     * result.
     */
    protected static BAD_TYPECODE bad(Object from, Exception e) {
        ORBRas.orbTrcLogger.exception(4104L, from, "bad:62", e);
        return new BAD_TYPECODE(e.toString(), 1229124608, CompletionStatus.COMPLETED_NO);
    }

    private boolean isValue() {
        return kind == TCKind._tk_value || kind == TCKind._tk_value_box;
    }

    /**
     * Rebuilds the whole state from in, or from defaults when in is null, discarding the old value
     * and components. The stream must be positioned at this value's encoding, because the
     * components read their parts from the same stream in turn.
     */
    protected void read(InputStream in) {
        value = null;
        comps = null;
        try {
            Vector types = new Vector();
            if (kind == TCKind._tk_union) {
                // The discriminator is read first, as it comes first in the CDR encoding of a
                // union.
                comps = new DynAny[] { make(orb, real.discriminator_type(), in, false) };
                // Without a stream, the discriminator takes the label of member 0, unless member 0
                // is the default member, whose label is not a real discriminator value; in that
                // case the zeroed default is kept.
                if (in == null && real.default_index() != 0)
                    ((DynAnyImpl) comps[0]).read(real.member_label(0).create_input_stream());
                // -2 matches no member, so the sync below always builds the member component,
                // reading it from in when there is one.
                member = -2;
                sync(in);
            } else if (kind == TCKind._tk_struct || kind == TCKind._tk_except) {
                // The exception's repository id precedes its members in CDR and is skipped here;
                // write puts it back from the TypeCode.
                if (in != null && kind == TCKind._tk_except)
                    in.read_string();
                members(real, types, false);
            } else if (kind == TCKind._tk_sequence || kind == TCKind._tk_array) {
                // An array has its fixed length and no count on the wire, while a sequence reads
                // its ulong count or is empty by default. For example, an array of 3 longs gets
                // three components.
                int n = kind == TCKind._tk_array ? real.length() : in == null ? 0 : in.read_ulong();
                for (int i = 0; i < n; i++)
                    types.addElement(real.content_type());
            } else if (isValue()) {
                if (in != null) {
                    // In the value tag, 0 means null and bit 0x01 says a codebase string follows.
                    // The bits masked by 6 say how many repository ids follow: 0x02 means one id
                    // and 0x06 means a counted list.
                    int tag = in.read_long();
                    nullValue = tag == 0;
                    if ((tag & 1) != 0)
                        in.read_string();
                    // For the tag 0x7fffff02 that write produces, (tag & 6) is 2, so exactly one
                    // repository id is skipped.
                    for (int i = (tag & 6) == 6 ? in.read_long() : (tag & 6) == 2 ? 1 : 0; i > 0; i--)
                        in.read_string();
                }
                // A null value has no components; a box has exactly one, its boxed content.
                if (!nullValue && kind == TCKind._tk_value_box)
                    types.addElement(real.content_type());
                else if (!nullValue)
                    members(real, types, false);
            } else {
                // The Any keeps the original TypeCode, aliases included, so to_any and the get
                // calls report it.
                value = orb.create_any();
                value.read_value(in == null ? defaultValue() : in, type);
            }
            // Constructed kinds get one component per collected type, each consuming its part of
            // the same stream in order. With in null, every component takes its default.
            if (comps == null && value == null) {
                comps = new DynAny[types.size()];
                for (int i = 0; i < comps.length; i++)
                    comps[i] = make(orb, (TypeCode) types.elementAt(i), in, true);
            }
        } catch (UserException e) {
            throw bad(this, e);
        }
        // component_count runs sync, so a union's member is settled before index is set.
        index = component_count() > 0 ? 0 : -1;
    }

    /** The member types (or names) of a struct, exception or value type, those of concrete bases first. */
    protected static void members(TypeCode tc, Vector v, boolean names) throws UserException {
        // Recurses into a concrete value base first, so base members come before derived ones, as
        // in the value's CDR encoding.
        if (tc.kind().value() == TCKind._tk_value && tc.concrete_base_type() != null
                && tc.concrete_base_type().kind().value() == TCKind._tk_value)
            members(tc.concrete_base_type(), v, names);
        for (int i = 0; i < tc.member_count(); i++)
            v.addElement(names ? (Object) tc.member_name(i) : tc.member_type(i));
    }

    /** A stream with the default value of a type without components: zero, empty or null. */
    private InputStream defaultValue() throws UserException {
        // Zeros are written as raw zero octets, 8 of them, or 16 for long double. The Any reads
        // back only its own size; for example, a short reads 2 of the 8, which gives 0.
        OutputStream o = orb.create_output_stream();
        if (kind == TCKind._tk_string)
            o.write_string("");
        else if (kind == TCKind._tk_wstring)
            o.write_wstring("");
        else if (kind == TCKind._tk_wchar)
            o.write_wchar('\0');
        else if (kind == TCKind._tk_any)
            o.write_any(orb.create_any());
        else if (kind == TCKind._tk_TypeCode)
            o.write_TypeCode(orb.get_primitive_tc(TCKind.tk_null));
        else if (kind == TCKind._tk_objref)
            o.write_Object(null);
        else if (kind == TCKind._tk_fixed)
            ((com.ibm.rmi.iiop.CDROutputStream) o).write_fixed(new java.math.BigDecimal(0), real.fixed_digits(), real.fixed_scale());
        else
            o.write_octet_array(new byte[16], 0, kind == TCKind._tk_longdouble ? 16 : 8);
        // The caller reads the default from this stream exactly as it would read a received value.
        return o.create_input_stream();
    }

    /**
     * Encodes only the Any's value, without its TypeCode, so sync and equal can compare values
     * byte for byte.
     */
    protected byte[] bytes(Any a) {
        OutputStream o = orb.create_output_stream();
        a.write_value(o);
        // Relies on the ORB's output stream being this CDR class, which exposes the written bytes.
        return ((com.ibm.CORBA.iiop.CDROutputStream) o).toByteArray();
    }

    /** For a union: activates the member the discriminator selects, its value read from in or the default. */
    protected void sync(InputStream in) {
        if (kind != TCKind._tk_union)
            return;
        try {
            // The discriminator's encoded bytes are matched against each label's bytes. The
            // default member is skipped in the loop and is chosen only when no label matches. For
            // example, discriminator 2 with labels 1 and 2 on members 0 and 1 selects member 1.
            byte[] d = bytes(((DynAnyImpl) comps[0]).value);
            int m = real.default_index();
            for (int i = 0; i < real.member_count(); i++)
                if (i != real.default_index() && Arrays.equals(bytes(real.member_label(i)), d))
                    m = i;
            // Only a changed selection rebuilds the member, so a member set through comps survives
            // calls to component_count and write.
            if (m != member) {
                member = m;
                // With no default and no matching label, m stays -1 and only the discriminator is
                // kept.
                comps = m < 0 ? new DynAny[] { comps[0] }
                        : new DynAny[] { comps[0], make(orb, real.member_type(m), in, true) };
                // An index that pointed at the dropped member becomes -1.
                if (index >= comps.length)
                    index = -1;
            }
        } catch (UserException e) {
            throw bad(this, e);
        }
    }

    private void write(OutputStream out) {
        // sync runs first so the written member matches the current discriminator, even if that
        // was changed through comps[0].
        sync(null);
        if (value != null) {
            value.write_value(out);
            return;
        }
        try {
            // Writes back the headers that read skipped: the exception id, the sequence count, and
            // for a value the tag 0x7fffff02 followed by one repository id, or only tag 0 for
            // null.
            if (kind == TCKind._tk_except)
                out.write_string(real.id());
            else if (kind == TCKind._tk_sequence)
                out.write_ulong(comps.length);
            else if (isValue()) {
                out.write_long(nullValue ? 0 : 0x7fffff02);
                if (nullValue)
                    return;
                out.write_string(real.id());
            }
        } catch (UserException e) {
            throw bad(this, e);
        }
        // The components follow in order, each writing itself the same way.
        for (int i = 0; i < comps.length; i++)
            ((DynAnyImpl) comps[i]).write(out);
    }

    /**
     * The round trip through a new stream gives copy, assign and to_any a value that is
     * independent of this tree.
     */
    private InputStream stream() {
        OutputStream o = orb.create_output_stream();
        write(o);
        return o.create_input_stream();
    }

    public TypeCode type() {
        return type;
    }

    public void assign(DynAny d) throws TypeMismatch {
        if (!type.equivalent(d.type()))
            throw new TypeMismatch();
        // A DynAny of another implementation is read through its Any. The check uses equivalent,
        // so aliases of the same type are accepted.
        read(d instanceof DynAnyImpl ? ((DynAnyImpl) d).stream() : d.to_any().create_input_stream());
    }

    public void from_any(Any a) throws TypeMismatch, InvalidValue {
        if (!type.equivalent(a.type()))
            throw new TypeMismatch();
        read(a.create_input_stream());
    }

    public Any to_any() {
        Any a = orb.create_any();
        // Reading back with the stored TypeCode makes the Any report the alias, not the real type.
        a.read_value(stream(), type);
        return a;
    }

    public boolean equal(DynAny d) {
        // Compares encodings after the type check, so two structs are equal when every member
        // encodes the same; floating values are therefore compared bitwise.
        return type.equivalent(d.type()) && Arrays.equals(bytes(to_any()), bytes(d.to_any()));
    }

    /**
     * Nothing is released here; the components are ordinary Java objects.
     */
    public void destroy() {
    }

    /** The DynValueCommon operations of DynValue and DynValueBox. */
    public boolean is_null() {
        return nullValue;
    }

    public void set_to_null() {
        // read leaves no components for a null value, so the members are dropped.
        nullValue = true;
        read(null);
    }

    public void set_to_value() {
        // Rebuilds with default members only when the value was null; an existing value is left as
        // it is.
        if (nullValue) {
            nullValue = false;
            read(null);
        }
    }

    public DynAny copy() {
        // Copies through the CDR encoding, so the copy shares no components with this one.
        return make(orb, type, stream(), false);
    }

    /** The component the insert and get operations act on: the current one, or this without components. */
    private DynAnyImpl target() throws InvalidValue {
        // A leaf acts on itself and a constructed value on comps[index], so insert_long on a
        // struct sets its current member.
        if (comps == null)
            return this;
        if (index < 0)
            throw new InvalidValue();
        return (DynAnyImpl) comps[index];
    }

    /** The Any of the target, which must be of the kind. */
    private Any leaf(int k) throws TypeMismatch, InvalidValue {
        // The kind compared is the unaliased one, so an alias of long accepts insert_long. A
        // constructed target has a null value and gives TypeMismatch.
        DynAnyImpl d = target();
        if (d.value == null || d.kind != k)
            throw new TypeMismatch();
        return d.value;
    }

    /** Throws InvalidValue if the string is longer than the bound of the target's type. */
    private String bounded(int k, String s) throws TypeMismatch, InvalidValue {
        // leaf runs first so a kind mismatch is reported as TypeMismatch before the bound is read.
        // A length of 0 means unbounded; for example, string<5> rejects "abcdef" with
        // InvalidValue.
        leaf(k);
        try {
            int bound = target().real.length();
            if (bound > 0 && s.length() > bound)
                throw new InvalidValue();
        } catch (org.omg.CORBA.TypeCodePackage.BadKind e) {
            throw bad(this, e);
        }
        return s;
    }

    public void insert_boolean(boolean v) throws TypeMismatch, InvalidValue {
        leaf(TCKind._tk_boolean).insert_boolean(v);
    }

    public void insert_octet(byte v) throws TypeMismatch, InvalidValue {
        leaf(TCKind._tk_octet).insert_octet(v);
    }

    public void insert_char(char v) throws TypeMismatch, InvalidValue {
        leaf(TCKind._tk_char).insert_char(v);
    }

    public void insert_short(short v) throws TypeMismatch, InvalidValue {
        leaf(TCKind._tk_short).insert_short(v);
    }

    public void insert_ushort(short v) throws TypeMismatch, InvalidValue {
        leaf(TCKind._tk_ushort).insert_ushort(v);
    }

    public void insert_long(int v) throws TypeMismatch, InvalidValue {
        leaf(TCKind._tk_long).insert_long(v);
    }

    public void insert_ulong(int v) throws TypeMismatch, InvalidValue {
        leaf(TCKind._tk_ulong).insert_ulong(v);
    }

    public void insert_float(float v) throws TypeMismatch, InvalidValue {
        leaf(TCKind._tk_float).insert_float(v);
    }

    public void insert_double(double v) throws TypeMismatch, InvalidValue {
        leaf(TCKind._tk_double).insert_double(v);
    }

    public void insert_string(String v) throws TypeMismatch, InvalidValue {
        // leaf returns the target's own Any, so the insert updates that component in place.
        leaf(TCKind._tk_string).insert_string(bounded(TCKind._tk_string, v));
    }

    public void insert_reference(org.omg.CORBA.Object v) throws TypeMismatch, InvalidValue {
        leaf(TCKind._tk_objref).insert_Object(v);
    }

    public void insert_typecode(TypeCode v) throws TypeMismatch, InvalidValue {
        leaf(TCKind._tk_TypeCode).insert_TypeCode(v);
    }

    public void insert_longlong(long v) throws TypeMismatch, InvalidValue {
        leaf(TCKind._tk_longlong).insert_longlong(v);
    }

    public void insert_ulonglong(long v) throws TypeMismatch, InvalidValue {
        leaf(TCKind._tk_ulonglong).insert_ulonglong(v);
    }

    public void insert_wchar(char v) throws TypeMismatch, InvalidValue {
        leaf(TCKind._tk_wchar).insert_wchar(v);
    }

    public void insert_wstring(String v) throws TypeMismatch, InvalidValue {
        leaf(TCKind._tk_wstring).insert_wstring(bounded(TCKind._tk_wstring, v));
    }

    public void insert_any(Any v) throws TypeMismatch, InvalidValue {
        leaf(TCKind._tk_any).insert_any(v);
    }

    public void insert_dyn_any(DynAny v) throws TypeMismatch, InvalidValue {
        // The DynAny's whole value becomes the content of the any.
        insert_any(v.to_any());
    }

    public void insert_val(Serializable v) throws TypeMismatch, InvalidValue {
        DynAnyImpl d = target();
        if (!d.isValue())
            throw new TypeMismatch();
        Any a = orb.create_any();
        // The value is marshalled with the target's TypeCode and read back, which rebuilds its
        // members from it.
        a.insert_Value(v, d.type);
        d.read(a.create_input_stream());
    }

    public boolean get_boolean() throws TypeMismatch, InvalidValue {
        return leaf(TCKind._tk_boolean).extract_boolean();
    }

    public byte get_octet() throws TypeMismatch, InvalidValue {
        return leaf(TCKind._tk_octet).extract_octet();
    }

    public char get_char() throws TypeMismatch, InvalidValue {
        return leaf(TCKind._tk_char).extract_char();
    }

    public short get_short() throws TypeMismatch, InvalidValue {
        return leaf(TCKind._tk_short).extract_short();
    }

    public short get_ushort() throws TypeMismatch, InvalidValue {
        return leaf(TCKind._tk_ushort).extract_ushort();
    }

    public int get_long() throws TypeMismatch, InvalidValue {
        return leaf(TCKind._tk_long).extract_long();
    }

    public int get_ulong() throws TypeMismatch, InvalidValue {
        return leaf(TCKind._tk_ulong).extract_ulong();
    }

    public float get_float() throws TypeMismatch, InvalidValue {
        return leaf(TCKind._tk_float).extract_float();
    }

    public double get_double() throws TypeMismatch, InvalidValue {
        return leaf(TCKind._tk_double).extract_double();
    }

    public String get_string() throws TypeMismatch, InvalidValue {
        return leaf(TCKind._tk_string).extract_string();
    }

    public org.omg.CORBA.Object get_reference() throws TypeMismatch, InvalidValue {
        return leaf(TCKind._tk_objref).extract_Object();
    }

    public TypeCode get_typecode() throws TypeMismatch, InvalidValue {
        return leaf(TCKind._tk_TypeCode).extract_TypeCode();
    }

    public long get_longlong() throws TypeMismatch, InvalidValue {
        return leaf(TCKind._tk_longlong).extract_longlong();
    }

    public long get_ulonglong() throws TypeMismatch, InvalidValue {
        return leaf(TCKind._tk_ulonglong).extract_ulonglong();
    }

    public char get_wchar() throws TypeMismatch, InvalidValue {
        return leaf(TCKind._tk_wchar).extract_wchar();
    }

    public String get_wstring() throws TypeMismatch, InvalidValue {
        return leaf(TCKind._tk_wstring).extract_wstring();
    }

    public Any get_any() throws TypeMismatch, InvalidValue {
        return leaf(TCKind._tk_any).extract_any();
    }

    public DynAny get_dyn_any() throws TypeMismatch, InvalidValue {
        Any a = get_any();
        // The result is built from a stream of the any's content, so changing it leaves this
        // DynAny unchanged.
        return make(orb, a.type(), a.create_input_stream(), false);
    }

    public Serializable get_val() throws TypeMismatch, InvalidValue {
        DynAnyImpl d = target();
        if (!d.isValue())
            throw new TypeMismatch();
        // Unmarshals a new Java object from the current encoding.
        return d.to_any().extract_Value();
    }

    public boolean seek(int i) {
        // Out-of-range positions, including every position on a leaf, set index to -1 and return
        // false.
        index = i >= 0 && i < component_count() ? i : -1;
        return index >= 0;
    }

    public void rewind() {
        seek(0);
    }

    public boolean next() {
        // From -1, next moves to 0, so next after a failed seek restarts at the first component.
        return seek(index + 1);
    }

    public int component_count() {
        // sync runs first so a union reports 1 or 2 components according to its current
        // discriminator.
        sync(null);
        return comps == null ? 0 : comps.length;
    }

    /** The current component; null when there is none; TypeMismatch for a type that cannot have any. */
    public DynAny current_component() throws TypeMismatch {
        // A leaf and an empty struct or exception give TypeMismatch; an empty sequence or a null
        // value type gives null instead.
        if (value != null || component_count() == 0 && (kind == TCKind._tk_struct || kind == TCKind._tk_except))
            throw new TypeMismatch();
        return index < 0 ? null : comps[index];
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/DynamicAny/DynAny:1.0" };
    }
}
