/*
 * Represents a TypeCode of any kind as one class whose fields are filled per kind. Its accessors
 * throw BadKind for fields a kind lacks. The constructors with members also resolve recursive
 * placeholders by pointing them at the new TypeCode. writeTypeCode and readTypeCode convert
 * between TypeCodes and CDR, using indirections for repeated TypeCodes that have ids, and
 * readTypeCode also shares equal TypeCodes through the ORB. copyValue copies a marshalled value
 * between streams by walking its TypeCode, and equal, equivalent and get_compact_typecode walk
 * TypeCode graphs while tracking what they met, so recursive graphs end.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;

/**
 * A TypeCode of any kind.
 */
public class TypeCodeImpl extends TypeCode implements Cloneable {
    /**
     * Shared TypeCodes of the parameterless kinds, indexed by kind value and filled on first
     * request by get_primitive_tc; the 34 slots cover kinds 0 to 33, the range read accepts.
     */
    private static final TypeCodeImpl[] primitives = new TypeCodeImpl[34];

    protected ORB orb;
    /**
     * The TCKind value, or -1 for a recursive placeholder.
     */
    protected int kind;
    protected String id = "";
    protected String name = "";
    protected String[] memberNames = null;
    protected TypeCode[] memberTypes = null;
    protected org.omg.CORBA.Any[] memberLabels = null;
    protected short[] memberVisibility = null;
    protected TypeCode discriminator = null;
    /**
     * -1 when a union has no default member.
     */
    protected int defaultIndex = -1;
    /**
     * The bound of a string, wstring or sequence, or the length of an array.
     */
    protected int length = 0;
    protected TypeCode contentType = null;
    protected short digits = 0;
    protected short scale = 0;
    protected short typeModifier = 0;
    protected TypeCode concreteBase = null;
    /** For a recursive sequence TypeCode: how many enclosing TypeCodes up its element is. */
    protected int offset = 0;

    /** A TypeCode of a kind with no parameters. */
    public TypeCodeImpl(int kind) {
        // Sets no ORB; get_primitive_tc uses it for the shared primitives.
        this.kind = kind;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, StructMember[] members) {
        // Copies names and types out of the members, then resolves recursive placeholders among
        // them, this TypeCode's own members being depth 1.
        this(orb, kind, id, name);
        memberNames = new String[members.length];
        memberTypes = new TypeCode[members.length];
        for (int i = 0; i < members.length; i++) {
            memberNames[i] = members[i].name;
            memberTypes[i] = members[i].type;
        }
        // Example: for struct A whose member is a sequence made with offset 1, resolve at depth 1
        // finds that sequence with no content and offset 1, and sets its content to A.
        resolve(this, 1, new java.util.IdentityHashMap());
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode discriminatorType, UnionMember[] members) {
        this(orb, kind, id, name);
        discriminator = discriminatorType;
        memberNames = new String[members.length];
        memberTypes = new TypeCode[members.length];
        memberLabels = new org.omg.CORBA.Any[members.length];
        for (int i = 0; i < members.length; i++) {
            memberNames[i] = members[i].name;
            memberTypes[i] = members[i].type;
            memberLabels[i] = members[i].label;
            // A label of octet type marks the default member, as CORBA writes the default label as
            // an octet; if several labels are octets, the last one wins.
            if (members[i].label.type().kind().value() == TCKind._tk_octet)
                defaultIndex = i;
        }
        resolve(this, 1, new java.util.IdentityHashMap());
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, String[] members) {
        this(orb, kind, id, name);
        // The names are cloned, so later changes to the caller's array leave this TypeCode
        // unchanged.
        memberNames = (String[]) members.clone();
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode contentType) {
        this(orb, kind, id, name);
        this.contentType = contentType;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name) {
        this.orb = orb;
        this.kind = kind;
        this.id = id;
        this.name = name;
    }

    /**
     * For strings, wstrings, sequences and arrays the bound goes into the length field.
     */
    public TypeCodeImpl(ORB orb, int kind, int bound) {
        this.orb = orb;
        this.kind = kind;
        this.length = bound;
    }

    public TypeCodeImpl(ORB orb, int kind, int bound, TypeCode elementType) {
        this(orb, kind, bound);
        this.contentType = elementType;
    }

    /**
     * A sequence whose element is filled in later, when resolve of the TypeCode offset levels up
     * reaches it.
     */
    public TypeCodeImpl(ORB orb, int kind, int bound, int offset) {
        this(orb, kind, bound);
        this.offset = offset;
    }

    public TypeCodeImpl(ORB orb, int kind, short digits, short scale) {
        this.orb = orb;
        this.kind = kind;
        this.digits = digits;
        this.scale = scale;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, short typeModifier, TypeCode concreteBase, ValueMember[] members) {
        // Also keeps the value's modifier, its concrete base and each member's visibility before
        // resolving.
        this(orb, kind, id, name);
        this.typeModifier = typeModifier;
        this.concreteBase = concreteBase;
        memberNames = new String[members.length];
        memberTypes = new TypeCode[members.length];
        memberVisibility = new short[members.length];
        for (int i = 0; i < members.length; i++) {
            memberNames[i] = members[i].name;
            memberTypes[i] = members[i].type;
            memberVisibility[i] = members[i].access;
        }
        resolve(this, 1, new java.util.IdentityHashMap());
    }

    /** A recursive TypeCode: a placeholder for the enclosing TypeCode of the id. */
    public TypeCodeImpl(ORB orb, String id) {
        this.orb = orb;
        // -1 is not a TCKind; place replaces this object with the enclosing TypeCode whose id
        // equals id.
        this.kind = -1;
        this.id = id;
    }

    public static synchronized TypeCode get_primitive_tc(TCKind tcKind) {
        // Synchronized so two threads never fill one slot with different objects; objref is not
        // cached and gets a new TypeCode without an ORB on each call.
        int k = tcKind.value();
        switch (k) {
        case TCKind._tk_null: case TCKind._tk_void: case TCKind._tk_short: case TCKind._tk_long:
        case TCKind._tk_ushort: case TCKind._tk_ulong: case TCKind._tk_float: case TCKind._tk_double:
        case TCKind._tk_boolean: case TCKind._tk_char: case TCKind._tk_octet: case TCKind._tk_any:
        case TCKind._tk_TypeCode: case TCKind._tk_Principal: case TCKind._tk_string:
        case TCKind._tk_longlong: case TCKind._tk_ulonglong: case TCKind._tk_longdouble:
        case TCKind._tk_wchar: case TCKind._tk_wstring:
            break;
        case TCKind._tk_objref:
            return new TypeCodeImpl(null, k, "IDL:omg.org/CORBA/Object:1.0", "Object");
        default:
            throw new org.omg.CORBA.BAD_PARAM("Not a primitive kind: " + k, 1229124129, CompletionStatus.COMPLETED_NO);
        }
        if (primitives[k] == null)
            primitives[k] = new TypeCodeImpl(k);
        return primitives[k];
    }

    /** Simple kinds: no parameters, or (string, wstring, fixed) parameters outside an encapsulation. */
    private static boolean isSimple(int k) {
        // By TCKind value: null through Principal (0 to 13), string (18), and longlong through
        // fixed (23 to 28), which includes wstring.
        return k <= TCKind._tk_Principal || k == TCKind._tk_string || k >= TCKind._tk_longlong && k <= TCKind._tk_fixed;
    }

    /** Complex kinds with a repository id; sequence and array have none. */
    private static boolean hasId(int k) {
        // Sequences and arrays are complex but have no id, so write never records them for
        // indirection and a repeated one is written in full.
        return !isSimple(k) && k != TCKind._tk_sequence && k != TCKind._tk_array;
    }

    /** The TypeCode under any aliases. */
    public static TypeCode strip(TypeCode tc) {
        try {
            // Follows each alias to its content until the kind is not an alias; a non-alias is
            // returned unchanged.
            while (tc.kind().value() == TCKind._tk_alias)
                tc = tc.content_type();
        } catch (BadKind e) {
        }
        return tc;
    }

    private static org.omg.CORBA.BAD_TYPECODE badTypeCode(Exception e) {
        return new org.omg.CORBA.BAD_TYPECODE(e.toString(), 1229124865, CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * Writes a TypeCode in CDR: the kind, then the parameters (in an encapsulation for complex
     * kinds). A TypeCode with an id met again within the outermost one is an indirection.
     */
    public static void writeTypeCode(ORB orb, TypeCode tc, org.omg.CORBA.portable.OutputStream out) {
        // Each top-level write starts with an empty map, so indirections only point within this
        // one TypeCode.
        write(tc, (CDROutputStream) out, 0, new java.util.IdentityHashMap());
    }

    /** origin: where out's first byte lies in the outermost stream; at: TypeCodes met and where. */
    private static void write(TypeCode tc, CDROutputStream out, int origin, java.util.Map at) {
        try {
            // A TypeCode met before (the same object, since the map compares by identity) becomes
            // -1 followed by the distance from the offset field to its kind; example: recorded at
            // 8 with the offset field at 40, the offset is -32.
            Integer pos = (Integer) at.get(tc);
            if (pos != null) {
                out.write_long(-1);
                out.write_long(pos.intValue() - origin - out.size());
                return;
            }
            int k = tc.kind().value();
            out.write_long(k);
            // String and wstring bounds and fixed digits and scale follow the kind directly, with
            // no encapsulation.
            if (k == TCKind._tk_string || k == TCKind._tk_wstring) {
                out.write_ulong(tc.length());
            } else if (k == TCKind._tk_fixed) {
                out.write_ushort(tc.fixed_digits());
                out.write_short(tc.fixed_scale());
            } else if (!isSimple(k)) {
                if (hasId(k))
                    at.put(tc, new Integer(origin + out.size() - 4));
                CDROutputStream e = new CDROutputStream((com.ibm.rmi.iiop.ORB) out.orb(), out.getGIOPMinor());
                // Where e's first byte will land: out's end rounded up to 4 for the length ulong,
                // plus its 4 bytes; example: origin 0 and out.size() 6 give 8 + 4 = 12.
                int eo = origin + ((out.size() + 3) & ~3) + 4;
                e.putEndian();
                if (hasId(k)) {
                    e.write_string(tc.id());
                    e.write_string(tc.name());
                }
                // Stays -1 for kinds without a member list, so neither a count nor members are
                // written.
                int n = -1;
                switch (k) {
                case TCKind._tk_union:
                    // A union writes its discriminator type and default index before the member
                    // count it shares with struct.
                    write(tc.discriminator_type(), e, eo, at);
                    e.write_long(tc.default_index());
                    // fall through
                case TCKind._tk_struct:
                case TCKind._tk_except:
                case TCKind._tk_enum:
                    n = tc.member_count();
                    break;
                case TCKind._tk_sequence:
                case TCKind._tk_array:
                    write(tc.content_type(), e, eo, at);
                    e.write_ulong(tc.length());
                    break;
                case TCKind._tk_alias:
                case TCKind._tk_value_box:
                    write(tc.content_type(), e, eo, at);
                    break;
                case TCKind._tk_value:
                    e.write_short(tc.type_modifier());
                    write(tc.concrete_base_type(), e, eo, at);
                    n = tc.member_count();
                    break;
                }
                if (n >= 0)
                    e.write_ulong(n);
                // Per member: the union label, the name, the type except for enums, and a value's
                // visibility, in that order.
                for (int i = 0; i < n; i++) {
                    if (k == TCKind._tk_union)
                        tc.member_label(i).write_value(e);
                    e.write_string(tc.member_name(i));
                    if (k != TCKind._tk_enum)
                        write(tc.member_type(i), e, eo, at);
                    if (k == TCKind._tk_value)
                        e.write_short(tc.member_visibility(i));
                }
                // The encapsulation goes out as its length followed by its bytes, and e's buffer
                // is released after the copy.
                out.write_ulong(e.size());
                out.write_octet_array(e.toByteArray(), 0, e.size());
                e.releaseBuffer();
            }
        } catch (org.omg.CORBA.UserException e) {
            // BadKind or Bounds from an accessor means the TypeCode lacks fields its kind needs,
            // reported as BAD_TYPECODE.
            throw badTypeCode(e);
        }
    }

    /** Reads a TypeCode; an outermost one with an id met before is the cached one when equal. */
    public static TypeCode readTypeCode(ORB orb, org.omg.CORBA.portable.InputStream in) {
        TypeCodeImpl tc = read(orb, (CDRInputStream) in, new java.util.Hashtable());
        // Only an outermost TypeCode with a non-empty id goes through the ORB: an equal cached one
        // is returned so repeated reads share one object, and a different one replaces the entry.
        if (orb != null && hasId(tc.kind) && tc.id.length() > 0) {
            TypeCodeImpl known = orb.getTypeCode(tc.id);
            if (known != null && known.equal(tc))
                return known;
            orb.setTypeCode(tc.id, tc);
        }
        return tc;
    }

    /** at: the TypeCodes read so far by their position in the buffer. */
    private static TypeCodeImpl read(ORB orb, CDRInputStream in, java.util.Hashtable at) {
        int k = in.read_long();
        // Where the kind long began, the key under which indirections find this TypeCode.
        Integer pos = new Integer(in.getPosition() - 4);
        TypeCodeImpl tc;
        // -1 marks an indirection whose offset counts from the offset field itself; it has to land
        // on a TypeCode already read in this call, else MARSHAL.
        if (k == -1) {
            int off = in.read_long();
            tc = (TypeCodeImpl) at.get(new Integer(in.getPosition() - 4 + off));
            if (tc == null)
                throw new org.omg.CORBA.MARSHAL("Bad TypeCode indirection " + off, 1229125833, CompletionStatus.COMPLETED_MAYBE);
            return tc;
        }
        // Kinds outside 0 to 33 are rejected before anything is built.
        if (k < 0 || k > 33)
            throw new org.omg.CORBA.MARSHAL("Bad TypeCode kind " + k, 1229125834, CompletionStatus.COMPLETED_MAYBE);
        if (k == TCKind._tk_string || k == TCKind._tk_wstring)
            tc = new TypeCodeImpl(orb, k, in.read_ulong());
        else if (k == TCKind._tk_fixed)
            tc = new TypeCodeImpl(orb, k, in.read_ushort(), in.read_short());
        else if (isSimple(k))
            return (TypeCodeImpl) get_primitive_tc(TCKind.from_int(k));
        else {
            tc = new TypeCodeImpl(orb, k, "", "");
            // Recorded before its encapsulation is read, so a member's indirection back to this
            // TypeCode finds it.
            at.put(pos, tc);
            CDRInputStream e = in.readEncapsulation();
            if (hasId(k)) {
                tc.id = e.read_string();
                tc.name = e.read_string();
            }
            int n = -1;
            switch (k) {
            case TCKind._tk_union:
                tc.discriminator = read(orb, e, at);
                tc.defaultIndex = e.read_long();
                // fall through
            case TCKind._tk_struct:
            case TCKind._tk_except:
            case TCKind._tk_enum:
                n = e.read_ulong();
                break;
            case TCKind._tk_sequence:
            case TCKind._tk_array:
                tc.contentType = read(orb, e, at);
                tc.length = e.read_ulong();
                break;
            case TCKind._tk_alias:
            case TCKind._tk_value_box:
                tc.contentType = read(orb, e, at);
                break;
            case TCKind._tk_value:
                tc.typeModifier = e.read_short();
                tc.concreteBase = read(orb, e, at);
                n = e.read_ulong();
                break;
            }
            // Every member takes at least four bytes for its name, so a count above the bytes left
            // is rejected before arrays of that size are allocated; example: 1,000,000 members
            // with 40 bytes left fails with MARSHAL.
            if (n > e.available())
                throw new org.omg.CORBA.MARSHAL("Bad member count " + n, 1229125835, CompletionStatus.COMPLETED_MAYBE);
            // All four arrays are made for any membered kind; labels and visibilities stay empty
            // for kinds that do not use them.
            if (n >= 0) {
                tc.memberNames = new String[n];
                tc.memberTypes = new TypeCode[n];
                tc.memberLabels = new org.omg.CORBA.Any[n];
                tc.memberVisibility = new short[n];
            }
            for (int i = 0; i < n; i++) {
                if (k == TCKind._tk_union) {
                    tc.memberLabels[i] = new AnyImpl(orb);
                    // The default member's label was written as an octet and the others as the
                    // discriminator type, matching the union constructor.
                    tc.memberLabels[i].read_value(e, i == tc.defaultIndex ? get_primitive_tc(TCKind.tk_octet) : tc.discriminator);
                }
                tc.memberNames[i] = e.read_string();
                if (k != TCKind._tk_enum)
                    tc.memberTypes[i] = read(orb, e, at);
                if (k == TCKind._tk_value)
                    tc.memberVisibility[i] = e.read_short();
            }
        }
        // String, wstring and fixed TypeCodes are recorded here as well; complex ones are put
        // again under the same key.
        at.put(pos, tc);
        return tc;
    }

    /** Reads a value of the TypeCode from in and writes it to out. */
    public static void copyValue(ORB orb, TypeCode tc, org.omg.CORBA.portable.InputStream in, org.omg.CORBA.portable.OutputStream out) {
        try {
            // Aliases are stripped, so the value is copied by the type it names.
            tc = strip(tc);
            int k = tc.kind().value();
            switch (k) {
            case TCKind._tk_null:
            case TCKind._tk_void:
                break;
            case TCKind._tk_short:
            case TCKind._tk_ushort:
            case TCKind._tk_long:
            case TCKind._tk_ulong:
            case TCKind._tk_enum:
            case TCKind._tk_longlong:
            case TCKind._tk_ulonglong:
            case TCKind._tk_boolean:
            case TCKind._tk_char:
            case TCKind._tk_wchar:
                // Integers, enums, booleans and chars go through disc, which keeps each value's
                // width.
                disc(k, in, out);
                break;
            case TCKind._tk_longdouble:
                // A long double's sixteen bytes are moved as a longlong followed by a double,
                // without converting them.
                out.write_longlong(in.read_longlong());
                // fall through
            case TCKind._tk_double:
                out.write_double(in.read_double());
                break;
            case TCKind._tk_float:
                out.write_float(in.read_float());
                break;
            case TCKind._tk_octet:
                out.write_octet(in.read_octet());
                break;
            case TCKind._tk_any:
                out.write_any(in.read_any());
                break;
            case TCKind._tk_TypeCode:
                out.write_TypeCode(in.read_TypeCode());
                break;
            case TCKind._tk_objref:
                out.write_Object(in.read_Object());
                break;
            case TCKind._tk_abstract_interface:
                ((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface());
                break;
            case TCKind._tk_value:
            case TCKind._tk_value_box:
                ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(((org.omg.CORBA_2_3.portable.InputStream) in).read_value());
                break;
            case TCKind._tk_string:
                out.write_string(in.read_string());
                break;
            case TCKind._tk_wstring:
                out.write_wstring(in.read_wstring());
                break;
            case TCKind._tk_fixed:
                ((CDROutputStream) out).write_fixed(((CDRInputStream) in).read_fixed(tc.fixed_digits(), tc.fixed_scale()), tc.fixed_digits(), tc.fixed_scale());
                break;
            case TCKind._tk_except:
                // An exception value starts with its repository id string, then its members as a
                // struct does.
                out.write_string(in.read_string());
                // fall through
            case TCKind._tk_struct:
                for (int i = 0; i < tc.member_count(); i++)
                    copyValue(orb, tc.member_type(i), in, out);
                break;
            case TCKind._tk_union: {
                // The discriminator is copied first and kept as a long; the member chosen is the
                // first non-default one whose label equals it, else the default; example:
                // discriminator 2 with labels 1 and 2 picks member 1, 7 picks the default, and
                // with no default (-1) nothing more is copied.
                int dk = strip(tc.discriminator_type()).kind().value();
                long d = disc(dk, in, out);
                int sel = tc.default_index();
                for (int i = 0; i < tc.member_count(); i++)
                    if (i != tc.default_index() && disc(dk, tc.member_label(i).create_input_stream(), null) == d) {
                        sel = i;
                        break;
                    }
                if (sel >= 0)
                    copyValue(orb, tc.member_type(sel), in, out);
                break;
            }
            case TCKind._tk_sequence:
            case TCKind._tk_array:
            case TCKind._tk_Principal: {
                // An array's length comes from the TypeCode and is not on the wire; a sequence or
                // Principal carries its count first, and that count is copied.
                int n = k == TCKind._tk_array ? tc.length() : in.read_ulong();
                if (k != TCKind._tk_array)
                    out.write_ulong(n);
                // Octet sequences and Principal bytes are copied as one block; for Principal,
                // content_type is never called because the test stops at the first operand.
                if (k == TCKind._tk_Principal || strip(tc.content_type()).kind().value() == TCKind._tk_octet) {
                    byte[] b = new byte[n];
                    in.read_octet_array(b, 0, n);
                    out.write_octet_array(b, 0, n);
                } else {
                    for (int i = 0; i < n; i++)
                        copyValue(orb, tc.content_type(), in, out);
                }
                break;
            }
            default:
                // Other kinds, such as native, have no value layout here.
                throw new org.omg.CORBA.BAD_TYPECODE("Cannot copy a value of kind " + k, 1229124866, CompletionStatus.COMPLETED_MAYBE);
            }
        } catch (org.omg.CORBA.UserException e) {
            throw badTypeCode(e);
        }
    }

    /** Copies a value of an integral kind (when out is not null) and gives it as a long. */
    private static long disc(int k, org.omg.CORBA.portable.InputStream in, org.omg.CORBA.portable.OutputStream out) {
        // Widens the value to long, booleans as 1 or 0 and chars as their code, so union labels of
        // any integral kind compare as longs.
        long v;
        switch (k) {
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            short s = in.read_short();
            if (out != null)
                out.write_short(s);
            return s;
        case TCKind._tk_long:
        case TCKind._tk_ulong:
        case TCKind._tk_enum:
            int l = in.read_long();
            if (out != null)
                out.write_long(l);
            return l;
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            v = in.read_longlong();
            if (out != null)
                out.write_longlong(v);
            return v;
        case TCKind._tk_boolean:
            boolean b = in.read_boolean();
            if (out != null)
                out.write_boolean(b);
            return b ? 1 : 0;
        case TCKind._tk_char:
            char c = in.read_char();
            if (out != null)
                out.write_char(c);
            return c;
        case TCKind._tk_wchar:
            char w = in.read_wchar();
            if (out != null)
                out.write_wchar(w);
            return w;
        }
        throw new org.omg.CORBA.BAD_TYPECODE("Bad discriminator kind " + k, 1229124867, CompletionStatus.COMPLETED_MAYBE);
    }

    public boolean equal(TypeCode tc) {
        // Each comparison starts with an empty pending list.
        return compare(this, tc, false, new java.util.Vector());
    }

    /** Like equal, with aliases stripped, names ignored, and types of equal non-empty ids the same. */
    public boolean equivalent(TypeCode tc) {
        return compare(this, tc, true, new java.util.Vector());
    }

    /** pending: the pairs being compared, taken as equal when met again (recursive TypeCodes). */
    private static boolean compare(TypeCode a, TypeCode b, boolean equiv, java.util.Vector pending) {
        // In equivalent mode aliases are stripped at every level, as compare recurses with the
        // same mode.
        if (equiv) {
            a = strip(a);
            b = strip(b);
        }
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        int k = a.kind().value();
        if (k != b.kind().value())
            return false;
        // Pairs are never removed, so a pair met again anywhere in the same comparison counts as
        // equal; this is what ends recursion on cyclic TypeCodes.
        for (int i = 0; i < pending.size(); i += 2)
            if (pending.get(i) == a && pending.get(i + 1) == b)
                return true;
        pending.add(a);
        pending.add(b);
        try {
            if (hasId(k)) {
                // In equivalent mode two non-empty ids decide alone, without looking at structure;
                // in equal mode id and name must both match, and the structure is then compared
                // too.
                if (equiv && a.id().length() > 0 && b.id().length() > 0)
                    return a.id().equals(b.id());
                if (!equiv && !(a.id().equals(b.id()) && a.name().equals(b.name())))
                    return false;
            }
            switch (k) {
            case TCKind._tk_string:
            case TCKind._tk_wstring:
                return a.length() == b.length();
            case TCKind._tk_fixed:
                return a.fixed_digits() == b.fixed_digits() && a.fixed_scale() == b.fixed_scale();
            case TCKind._tk_sequence:
            case TCKind._tk_array:
                if (a.length() != b.length())
                    return false;
                // fall through
            case TCKind._tk_alias:
            case TCKind._tk_value_box:
                return compare(a.content_type(), b.content_type(), equiv, pending);
            case TCKind._tk_union:
                // Unions and values compare their extra parameters here, then go on to the member
                // comparison.
                if (a.default_index() != b.default_index() || !compare(a.discriminator_type(), b.discriminator_type(), equiv, pending))
                    return false;
                break;
            case TCKind._tk_value:
                if (a.type_modifier() != b.type_modifier() || !compare(a.concrete_base_type(), b.concrete_base_type(), equiv, pending))
                    return false;
                break;
            }
            // Kinds without members, such as objref, are decided by the checks above.
            if (!has(MEMBERED, k))
                return true;
            int n = a.member_count();
            if (n != b.member_count())
                return false;
            for (int i = 0; i < n; i++) {
                // Names count only in equal mode, labels only for unions, visibility only for
                // values, and enum members have names but no types.
                if (!equiv && !a.member_name(i).equals(b.member_name(i))
                        || k == TCKind._tk_union && !a.member_label(i).equal(b.member_label(i))
                        || k == TCKind._tk_value && a.member_visibility(i) != b.member_visibility(i)
                        || k != TCKind._tk_enum && !compare(a.member_type(i), b.member_type(i), equiv, pending))
                    return false;
            }
            return true;
        } catch (org.omg.CORBA.UserException e) {
            // An accessor refusing a kind or an index counts as not equal.
            return false;
        }
    }

    /** A copy without names and member names, aliases kept. */
    public TypeCode get_compact_typecode() {
        return compact(this, new java.util.IdentityHashMap());
    }

    private static TypeCode compact(TypeCode tc, java.util.Map done) {
        // Simple kinds and TypeCodes of other implementations are returned as they are.
        if (!(tc instanceof TypeCodeImpl) || isSimple(((TypeCodeImpl) tc).kind))
            return tc;
        // Copies are kept by identity and recorded before recursing, so cycles end and a shared
        // sub-TypeCode stays shared in the copy.
        TypeCodeImpl c = (TypeCodeImpl) done.get(tc);
        if (c != null)
            return c;
        try {
            // clone copies the fields, so the arrays below are replaced with new ones before being
            // changed, leaving the original's arrays intact.
            c = (TypeCodeImpl) ((TypeCodeImpl) tc).clone();
        } catch (CloneNotSupportedException e) {
            throw badTypeCode(e);
        }
        done.put(tc, c);
        // The id is kept, and labels, visibilities and the discriminator are shared with the
        // original.
        c.name = "";
        c.contentType = compact(c.contentType, done);
        c.concreteBase = compact(c.concreteBase, done);
        if (c.memberNames != null) {
            c.memberNames = new String[c.memberNames.length];
            java.util.Arrays.fill(c.memberNames, "");
        }
        if (c.memberTypes != null) {
            c.memberTypes = (TypeCode[]) c.memberTypes.clone();
            for (int i = 0; i < c.memberTypes.length; i++)
                c.memberTypes[i] = compact(c.memberTypes[i], done);
        }
        return c;
    }

    /**
     * Points the recursive placeholders met under t at this TypeCode: create_recursive_tc ones of
     * this id, and create_recursive_sequence_tc ones whose offset is the depth they sit at.
     */
    private void resolve(TypeCodeImpl t, int depth, java.util.Map seen) {
        // seen stops a TypeCode from being visited twice, so cycles formed by earlier resolutions
        // end.
        if (seen.put(t, t) != null)
            return;
        if (t.memberTypes != null)
            for (int i = 0; i < t.memberTypes.length; i++)
                t.memberTypes[i] = place(t.memberTypes[i], depth, seen);
        // contentType is walked too, so sequences, arrays, aliases and value boxes below are
        // reached.
        t.contentType = place(t.contentType, depth, seen);
    }

    private TypeCode place(TypeCode c, int depth, java.util.Map seen) {
        // TypeCodes of other implementations and this TypeCode itself are left alone.
        if (!(c instanceof TypeCodeImpl) || c == this)
            return c;
        TypeCodeImpl t = (TypeCodeImpl) c;
        if (t.kind == -1)
            return t.id.equals(id) ? this : c;
        // Example: struct A { struct B { sequence s } b } with s made at offset 2: B's own resolve
        // meets s at depth 1 and leaves it; A's resolve reaches B at depth 1, descends into B at
        // depth 2, and sets s's content to A.
        if (t.kind == TCKind._tk_sequence && t.contentType == null && t.offset == depth)
            t.contentType = this;
        else
            resolve(t, t.memberTypes != null ? depth + 1 : depth, seen);
        return c;
    }

    public TCKind kind() {
        return TCKind.from_int(kind);
    }

    private static boolean has(int[] kinds, int kind) {
        for (int i = 0; i < kinds.length; i++)
            if (kinds[i] == kind)
                return true;
        return false;
    }

    /**
     * Throws BadKind when this TypeCode's kind is not in kinds, so an accessor never returns a
     * field its kind lacks.
     */
    private void requireKind(int[] kinds) throws BadKind {
        if (!has(kinds, kind))
            throw new BadKind();
    }

    /**
     * Kinds that carry an id and a name.
     */
    private static final int[] NAMED = { TCKind._tk_objref, TCKind._tk_struct, TCKind._tk_union,
        TCKind._tk_enum, TCKind._tk_alias, TCKind._tk_value, TCKind._tk_value_box, TCKind._tk_native,
        TCKind._tk_abstract_interface, TCKind._tk_except, 33 };

    private static final int[] MEMBERED = { TCKind._tk_struct, TCKind._tk_union, TCKind._tk_enum,
        TCKind._tk_value, TCKind._tk_except };

    private static final int[] TYPED_MEMBERS = { TCKind._tk_struct, TCKind._tk_union,
        TCKind._tk_value, TCKind._tk_except };

    public String id() throws BadKind {
        requireKind(NAMED);
        return id;
    }

    public String name() throws BadKind {
        requireKind(NAMED);
        return name;
    }

    public int member_count() throws BadKind {
        requireKind(MEMBERED);
        // Enums store only names, so the count comes from memberNames for every membered kind.
        return memberNames.length;
    }

    public String member_name(int index) throws BadKind, Bounds {
        requireKind(MEMBERED);
        if (index < 0 || index >= memberNames.length)
            throw new Bounds();
        return memberNames[index];
    }

    public TypeCode member_type(int index) throws BadKind, Bounds {
        // Enums are left out, as their members have no types.
        requireKind(TYPED_MEMBERS);
        if (index < 0 || index >= memberTypes.length)
            throw new Bounds();
        return memberTypes[index];
    }

    public org.omg.CORBA.Any member_label(int index) throws BadKind, Bounds {
        if (kind != TCKind._tk_union)
            throw new BadKind();
        if (index < 0 || index >= memberLabels.length)
            throw new Bounds();
        return memberLabels[index];
    }

    public TypeCode discriminator_type() throws BadKind {
        if (kind != TCKind._tk_union)
            throw new BadKind();
        return discriminator;
    }

    public int default_index() throws BadKind {
        if (kind != TCKind._tk_union)
            throw new BadKind();
        return defaultIndex;
    }

    public int length() throws BadKind {
        // For strings, wstrings and sequences this is the bound; for arrays, the element count.
        requireKind(new int[] { TCKind._tk_string, TCKind._tk_wstring, TCKind._tk_sequence, TCKind._tk_array });
        return length;
    }

    public TypeCode content_type() throws BadKind {
        requireKind(new int[] { TCKind._tk_sequence, TCKind._tk_array, TCKind._tk_alias, TCKind._tk_value_box });
        return contentType;
    }

    public short fixed_digits() throws BadKind {
        if (kind != TCKind._tk_fixed)
            throw new BadKind();
        return digits;
    }

    public short fixed_scale() throws BadKind {
        if (kind != TCKind._tk_fixed)
            throw new BadKind();
        return scale;
    }

    public short member_visibility(int index) throws BadKind, Bounds {
        if (kind != TCKind._tk_value)
            throw new BadKind();
        if (index < 0 || index >= memberVisibility.length)
            throw new Bounds();
        return memberVisibility[index];
    }

    public short type_modifier() throws BadKind {
        if (kind != TCKind._tk_value)
            throw new BadKind();
        return typeModifier;
    }

    public TypeCode concrete_base_type() throws BadKind {
        // Can return null when the value TypeCode was built or read without a base.
        if (kind != TCKind._tk_value)
            throw new BadKind();
        return concreteBase;
    }
}
