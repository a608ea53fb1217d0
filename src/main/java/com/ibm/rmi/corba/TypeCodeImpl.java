package com.ibm.rmi.corba;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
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
public class TypeCodeImpl extends TypeCode {
    private static final TypeCodeImpl[] primitives = new TypeCodeImpl[34];

    protected ORB orb;
    protected int kind;
    protected String id = "";
    protected String name = "";
    protected String[] memberNames = null;
    protected TypeCode[] memberTypes = null;
    protected org.omg.CORBA.Any[] memberLabels = null;
    protected short[] memberVisibility = null;
    protected TypeCode discriminator = null;
    protected int defaultIndex = -1;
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
        this.kind = kind;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, StructMember[] members) {
        this(orb, kind, id, name);
        memberNames = new String[members.length];
        memberTypes = new TypeCode[members.length];
        for (int i = 0; i < members.length; i++) {
            memberNames[i] = members[i].name;
            memberTypes[i] = members[i].type;
        }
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
            if (members[i].label.type().kind().value() == TCKind._tk_octet)
                defaultIndex = i;
        }
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, String[] members) {
        this(orb, kind, id, name);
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

    public TypeCodeImpl(ORB orb, int kind, int bound) {
        this.orb = orb;
        this.kind = kind;
        this.length = bound;
    }

    public TypeCodeImpl(ORB orb, int kind, int bound, TypeCode elementType) {
        this(orb, kind, bound);
        this.contentType = elementType;
    }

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
    }

    /** A recursive TypeCode: a placeholder for the enclosing TypeCode of the id. */
    public TypeCodeImpl(ORB orb, String id) {
        this.orb = orb;
        this.kind = -1;
        this.id = id;
    }

    public static synchronized TypeCode get_primitive_tc(TCKind tcKind) {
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

    public static void writeTypeCode(ORB orb, TypeCode tc, org.omg.CORBA.portable.OutputStream out) {
        throw new NO_IMPLEMENT("writeTypeCode not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public static TypeCode readTypeCode(ORB orb, org.omg.CORBA.portable.InputStream in) {
        throw new NO_IMPLEMENT("readTypeCode not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    /** Reads a value of the TypeCode from in and writes it to out. */
    public static void copyValue(ORB orb, TypeCode tc, org.omg.CORBA.portable.InputStream in, org.omg.CORBA.portable.OutputStream out) {
        throw new NO_IMPLEMENT("copyValue not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public boolean equal(TypeCode tc) {
        throw new NO_IMPLEMENT("equal not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public boolean equivalent(TypeCode tc) {
        throw new NO_IMPLEMENT("equivalent not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public TypeCode get_compact_typecode() {
        throw new NO_IMPLEMENT("get_compact_typecode not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public TCKind kind() {
        return TCKind.from_int(kind);
    }

    private boolean hasKind(int[] kinds) {
        for (int i = 0; i < kinds.length; i++)
            if (kinds[i] == kind)
                return true;
        return false;
    }

    private void requireKind(int[] kinds) throws BadKind {
        if (!hasKind(kinds))
            throw new BadKind();
    }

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
        return memberNames.length;
    }

    public String member_name(int index) throws BadKind, Bounds {
        requireKind(MEMBERED);
        if (index < 0 || index >= memberNames.length)
            throw new Bounds();
        return memberNames[index];
    }

    public TypeCode member_type(int index) throws BadKind, Bounds {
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
        if (kind != TCKind._tk_value)
            throw new BadKind();
        return concreteBase;
    }
}
