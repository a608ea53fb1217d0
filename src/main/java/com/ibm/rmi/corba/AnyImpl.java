/*
 * Implements a CORBA Any whose state is a TypeCode plus either a Java object or an encoded byte
 * array, with at most one of the two set. Each insert method encodes into a fresh CDR stream, and
 * set() stores the bytes. Each extract checks the stripped kind and decodes from those bytes,
 * encoding an inserted Streamable first. read_value and write_value move the contents between
 * other streams: encoded kinds are copied by TypeCode, while object references and value types go
 * through the stream's own object methods. equal compares the type and the encoded bytes of two
 * Anys.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;

import java.io.Serializable;
import java.math.BigDecimal;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

/**
 * An Any. Object references, value types and inserted Streamables are kept as objects; every
 * other value is kept CDR-encoded (big-endian, GIOP 1.2) and copied by its TypeCode.
 */
public class AnyImpl extends Any {
    private final ORB orb;
    /**
     * A new Any is tk_null, with neither value nor data.
     */
    private TypeCode type = TypeCodeImpl.get_primitive_tc(TCKind.tk_null);
    private Object value = null;
    private byte[] data = null;

    public AnyImpl(ORB orb) {
        this.orb = orb;
    }

    private com.ibm.rmi.iiop.ORB iiopOrb() {
        return (com.ibm.rmi.iiop.ORB) orb;
    }

    /**
     * Every kind check uses TypeCodeImpl.strip, so it sees the stripped TypeCode rather than the
     * stored one, which type() returns unchanged.
     */
    private static int realKind(TypeCode tc) {
        return TypeCodeImpl.strip(tc).kind().value();
    }

    /**
     * This includes objref and abstract_interface, so callers that need a different stream method
     * for those kinds test for them first.
     */
    private static boolean isObjectKind(int kind) {
        return kind == TCKind._tk_objref || kind == TCKind._tk_abstract_interface || kind == TCKind._tk_value
                || kind == TCKind._tk_value_box;
    }

    private CDROutputStream newOutput() {
        return new CDROutputStream(iiopOrb(), 2);
    }

    /**
     * Throws BAD_OPERATION when nothing encoded is held. Each call starts a new stream at offset
     * 0, so repeated extracts read the same value.
     */
    private CDRInputStream input() {
        if (data == null)
            throw new BAD_OPERATION("Any holds no value", 1229125381, CompletionStatus.COMPLETED_NO);
        return new CDRInputStream(iiopOrb(), data, 0, data.length, false, 2);
    }

    /**
     * Clearing value stops an earlier Streamable or object from taking precedence over the new
     * bytes in write_value and extract.
     */
    private void set(TypeCode tc, CDROutputStream os) {
        type = tc;
        value = null;
        data = os.toByteArray();
        os.releaseBuffer();
    }

    /**
     * A Streamable is encoded again on each extract, so its current contents are the ones read.
     */
    private CDRInputStream extract(int kind) {
        if (realKind(type) != kind)
            throw new BAD_OPERATION("Any holds a " + type.kind().value() + ", not a " + kind, 1229125380, CompletionStatus.COMPLETED_NO);
        if (value instanceof Streamable) {
            CDROutputStream os = newOutput();
            ((Streamable) value)._write(os);
            return new CDRInputStream(iiopOrb(), os.toByteArray(), 0, os.size(), false, 2);
        }
        return input();
    }

    private static TypeCode tc(int kind) {
        return TypeCodeImpl.get_primitive_tc(TCKind.from_int(kind));
    }

    public boolean equal(Any a) {
        // Apart from identity, two Anys with equal types are equal exactly when both write the
        // same bytes, so references and values are compared by their encoding.
        if (a == this)
            return true;
        if (!type.equal(a.type()))
            return false;
        CDROutputStream mine = newOutput();
        CDROutputStream theirs = newOutput();
        write_value(mine);
        a.write_value(theirs);
        return java.util.Arrays.equals(mine.toByteArray(), theirs.toByteArray());
    }

    public TypeCode type() {
        return type;
    }

    /** Sets the type; the value is dropped. */
    public void type(TypeCode t) {
        type = t;
        value = null;
        data = null;
    }

    /**
     * The TypeCode is stored as given; only its stripped kind decides how the value is read.
     */
    public void read_value(InputStream is, TypeCode t) {
        int kind = realKind(t);
        type = t;
        data = null;
        if (kind == TCKind._tk_objref) {
            value = is.read_Object();
        } else if (kind == TCKind._tk_abstract_interface) {
            value = ((org.omg.CORBA_2_3.portable.InputStream) is).read_abstract_interface();
        } else if (isObjectKind(kind)) {
            value = ((org.omg.CORBA_2_3.portable.InputStream) is).read_value();
        } else {
            // Other kinds are copied from the source stream into this Any's own stream, so the
            // stored bytes use one fixed encoding, whatever the source's byte order.
            value = null;
            CDROutputStream os = newOutput();
            TypeCodeImpl.copyValue(orb, t, is, os);
            data = os.toByteArray();
            os.releaseBuffer();
        }
    }

    public void write_value(OutputStream os) {
        // StreamableValue is excluded so that it is written by write_value as a value type. An Any
        // that has a type but no value writes nothing.
        if (value instanceof Streamable && !(value instanceof org.omg.CORBA.portable.StreamableValue))
            ((Streamable) value)._write(os);
        else if (realKind(type) == TCKind._tk_objref)
            os.write_Object((org.omg.CORBA.Object) value);
        else if (realKind(type) == TCKind._tk_abstract_interface)
            ((org.omg.CORBA_2_3.portable.OutputStream) os).write_abstract_interface(value);
        else if (isObjectKind(realKind(type)))
            ((org.omg.CORBA_2_3.portable.OutputStream) os).write_value((Serializable) value);
        else if (data != null)
            TypeCodeImpl.copyValue(orb, type, input(), os);
    }

    public OutputStream create_output_stream() {
        return newOutput();
    }

    public InputStream create_input_stream() {
        // Encoded contents are read directly; objects and Streamables are first written to a
        // temporary stream.
        if (value == null && data != null)
            return input();
        CDROutputStream os = newOutput();
        write_value(os);
        return os.create_input_stream();
    }

    public short extract_short() {
        return extract(TCKind._tk_short).read_short();
    }

    public void insert_short(short s) {
        CDROutputStream os = newOutput();
        os.write_short(s);
        set(tc(TCKind._tk_short), os);
    }

    public int extract_long() {
        return extract(TCKind._tk_long).read_long();
    }

    public void insert_long(int l) {
        CDROutputStream os = newOutput();
        os.write_long(l);
        set(tc(TCKind._tk_long), os);
    }

    public long extract_longlong() {
        return extract(TCKind._tk_longlong).read_longlong();
    }

    public void insert_longlong(long l) {
        CDROutputStream os = newOutput();
        os.write_longlong(l);
        set(tc(TCKind._tk_longlong), os);
    }

    public short extract_ushort() {
        return extract(TCKind._tk_ushort).read_ushort();
    }

    public void insert_ushort(short s) {
        CDROutputStream os = newOutput();
        os.write_ushort(s);
        set(tc(TCKind._tk_ushort), os);
    }

    public int extract_ulong() {
        return extract(TCKind._tk_ulong).read_ulong();
    }

    public void insert_ulong(int l) {
        CDROutputStream os = newOutput();
        os.write_ulong(l);
        set(tc(TCKind._tk_ulong), os);
    }

    public long extract_ulonglong() {
        return extract(TCKind._tk_ulonglong).read_ulonglong();
    }

    public void insert_ulonglong(long l) {
        CDROutputStream os = newOutput();
        os.write_ulonglong(l);
        set(tc(TCKind._tk_ulonglong), os);
    }

    public float extract_float() {
        return extract(TCKind._tk_float).read_float();
    }

    public void insert_float(float f) {
        CDROutputStream os = newOutput();
        os.write_float(f);
        set(tc(TCKind._tk_float), os);
    }

    public double extract_double() {
        return extract(TCKind._tk_double).read_double();
    }

    public void insert_double(double d) {
        CDROutputStream os = newOutput();
        os.write_double(d);
        set(tc(TCKind._tk_double), os);
    }

    public boolean extract_boolean() {
        return extract(TCKind._tk_boolean).read_boolean();
    }

    public void insert_boolean(boolean b) {
        CDROutputStream os = newOutput();
        os.write_boolean(b);
        set(tc(TCKind._tk_boolean), os);
    }

    public char extract_char() {
        return extract(TCKind._tk_char).read_char();
    }

    public void insert_char(char c) {
        CDROutputStream os = newOutput();
        os.write_char(c);
        set(tc(TCKind._tk_char), os);
    }

    public char extract_wchar() {
        return extract(TCKind._tk_wchar).read_wchar();
    }

    public void insert_wchar(char c) {
        CDROutputStream os = newOutput();
        os.write_wchar(c);
        set(tc(TCKind._tk_wchar), os);
    }

    public byte extract_octet() {
        return extract(TCKind._tk_octet).read_octet();
    }

    public void insert_octet(byte b) {
        CDROutputStream os = newOutput();
        os.write_octet(b);
        set(tc(TCKind._tk_octet), os);
    }

    public Any extract_any() {
        return extract(TCKind._tk_any).read_any();
    }

    public void insert_any(Any a) {
        CDROutputStream os = newOutput();
        os.write_any(a);
        set(tc(TCKind._tk_any), os);
    }

    public org.omg.CORBA.Object extract_Object() {
        // The kind is checked here because a plain reference is returned without going through
        // extract.
        if (realKind(type) != TCKind._tk_objref)
            throw new BAD_OPERATION("Any holds no object reference", 1229125380, CompletionStatus.COMPLETED_NO);
        if (value instanceof Streamable)
            return extract(TCKind._tk_objref).read_Object();
        return (org.omg.CORBA.Object) value;
    }

    public void insert_Object(org.omg.CORBA.Object o) {
        // Without an explicit TypeCode, the generic CORBA Object type is used.
        insert_Object(o, new TypeCodeImpl(orb, TCKind._tk_objref, "IDL:omg.org/CORBA/Object:1.0", "Object"));
    }

    public void insert_Object(org.omg.CORBA.Object o, TypeCode t) {
        type = t;
        value = o;
        data = null;
    }

    public String extract_string() {
        return extract(TCKind._tk_string).read_string();
    }

    public void insert_string(String s) {
        CDROutputStream os = newOutput();
        os.write_string(s);
        set(tc(TCKind._tk_string), os);
    }

    public String extract_wstring() {
        return extract(TCKind._tk_wstring).read_wstring();
    }

    public void insert_wstring(String s) {
        CDROutputStream os = newOutput();
        os.write_wstring(s);
        set(tc(TCKind._tk_wstring), os);
    }

    public TypeCode extract_TypeCode() {
        return extract(TCKind._tk_TypeCode).read_TypeCode();
    }

    public void insert_TypeCode(TypeCode t) {
        CDROutputStream os = newOutput();
        os.write_TypeCode(t);
        set(tc(TCKind._tk_TypeCode), os);
    }

    public Principal extract_Principal() {
        return extract(TCKind._tk_Principal).read_Principal();
    }

    public void insert_Principal(Principal p) {
        CDROutputStream os = newOutput();
        os.write_Principal(p);
        set(tc(TCKind._tk_Principal), os);
    }

    public Streamable extract_Streamable() {
        // An Any filled by an insert method that encodes, or by read_value, holds no Streamable
        // even when its type matches.
        if (!(value instanceof Streamable))
            throw new BAD_INV_ORDER("Any holds no Streamable", 1229124609, CompletionStatus.COMPLETED_NO);
        return (Streamable) value;
    }

    public void insert_Streamable(Streamable s) {
        type = s._type();
        value = s;
        data = null;
    }

    public BigDecimal extract_fixed() {
        try {
            // The digits and scale come from the stored TypeCode because the fixed encoding does
            // not carry them.
            TypeCode t = TypeCodeImpl.strip(type);
            return extract(TCKind._tk_fixed).read_fixed(t.fixed_digits(), t.fixed_scale());
        } catch (org.omg.CORBA.TypeCodePackage.BadKind e) {
            throw new BAD_OPERATION(e.toString(), 1229125380, CompletionStatus.COMPLETED_NO);
        }
    }

    public void insert_fixed(BigDecimal v) {
        // The digit count is the length of the unscaled magnitude, and the scale is clamped at 0.
        // Example: 123.45 has unscaled 12345 and scale 2, which gives fixed<5,2>.
        String digits = v.unscaledValue().abs().toString();
        insert_fixed(v, new TypeCodeImpl(orb, TCKind._tk_fixed, (short) digits.length(), (short) Math.max(v.scale(), 0)));
    }

    /**
     * A BadKind from a TypeCode that is not fixed becomes BAD_PARAM. The Any stays unchanged,
     * since set runs only after the write succeeds.
     */
    public void insert_fixed(BigDecimal v, TypeCode t) {
        try {
            CDROutputStream os = newOutput();
            os.write_fixed(v, t.fixed_digits(), t.fixed_scale());
            set(t, os);
        } catch (org.omg.CORBA.TypeCodePackage.BadKind e) {
            throw new org.omg.CORBA.BAD_PARAM(e.toString(), 1229124129, CompletionStatus.COMPLETED_NO);
        }
    }

    public Serializable extract_Value() {
        // objref is excluded, although isObjectKind includes it, so only value, value box and
        // abstract interface contents are returned.
        if (!isObjectKind(realKind(type)) || realKind(type) == TCKind._tk_objref)
            throw new BAD_OPERATION("Any holds no value type", 1229125380, CompletionStatus.COMPLETED_NO);
        return (Serializable) value;
    }

    public void insert_Value(Serializable v) {
        // The default TypeCode is a tk_value with an empty id and name and no members.
        insert_Value(v, new TypeCodeImpl(orb, TCKind._tk_value, "", "", (short) 0, new TypeCodeImpl(0), new org.omg.CORBA.ValueMember[0]));
    }

    public void insert_Value(Serializable v, TypeCode t) {
        type = t;
        value = v;
        data = null;
    }
}
