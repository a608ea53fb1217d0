/*
 * Decodes CDR data from a byte range of a shared array, reading forward from index toward end and
 * padding each primitive to its size counted from base, so a stream made for an encapsulation
 * aligns from that encapsulation's own start. Multi-byte primitives follow little, which
 * consumeEndian can set from the data's first octet, while wchar and wstring forms depend on
 * giopMinor. Object references, Anys and values are built on the primitive reads: read_Object
 * through an IOR, read_any through a TypeCode, read_value through a tag, repository ids and a
 * table of values keyed by tag position. The reads check against end, not against the array's
 * length.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.corba.TypeCodeImpl;

import java.io.UnsupportedEncodingException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;

/**
 * CDR decoding of either byte order, with primitives aligned from the first byte of the data
 * (the start of the message or encapsulation).
 */
public class CDRInputStream extends com.ibm.CORBA.iiop.CDRInputStream {
    protected ORB orb;
    /**
     * The array is used in place, and readEncapsulation hands this same array to the nested
     * stream.
     */
    protected byte[] buf;
    /** Where the data starts: the alignment origin. */
    protected int base;
    /**
     * Absolute position in buf of the next octet; it runs from base up to end.
     */
    protected int index;
    /** One past the last byte of the data. */
    protected int end;
    /**
     * True when multi-byte primitives are stored least significant octet first.
     */
    protected boolean little;
    /**
     * Below 2, wchar and wstring are read in their GIOP 1.0/1.1 forms.
     */
    protected int giopMinor;
    /** The values read, by the position of their tag, for indirections. */
    private java.util.HashMap valuesRead = new java.util.HashMap();
    /** Where the value a factory reads starts. */
    private int valueStart;

    /**
     * offset and size select the data within buf: for offset 10 and size 20, base and index start
     * at 10 and end is 30.
     */
    public CDRInputStream(ORB orb, byte[] buf, int offset, int size, boolean little, int giopMinor) {
        this.orb = orb;
        this.buf = buf;
        this.base = offset;
        this.index = offset;
        this.end = offset + size;
        this.little = little;
        this.giopMinor = giopMinor;
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    public int getGIOPMinor() {
        return giopMinor;
    }

    public boolean isLittleEndian() {
        return little;
    }

    public void setLittleEndian(boolean little) {
        this.little = little;
    }

    /** Reads the byte-order octet that starts an encapsulation. */
    public void consumeEndian() {
        // Any nonzero octet means little-endian; it has to be read before any multi-byte primitive
        // of the encapsulation.
        little = read_boolean();
    }

    /**
     * Without an ORB, chars default to ISO 8859-1 and wchars to UTF-16.
     */
    protected int getCharCodeSet() {
        return orb == null ? CodeSetComponentInfo.ISO_8859_1 : orb.getCharEncoding();
    }

    protected int getWCharCodeSet() {
        return orb == null ? CodeSetComponentInfo.UTF_16 : orb.getWCharEncoding();
    }

    /** The bytes left to read. */
    public int available() {
        return end - index;
    }

    /** Makes sure n more bytes can be read; MARSHAL past the end of the data. */
    protected void need(int n) {
        // Checked against end rather than buf.length, so a nested stream cannot read into the
        // bytes after its encapsulation in the shared array.
        if (index + n > end)
            throw new MARSHAL("Read beyond end of data", 1229125825, CompletionStatus.COMPLETED_MAYBE);
    }

    protected void align(int n) {
        // Padding counts from base: with base 4 and index 9, align(4) gives (4 - 5 % 4) % 4 = 3
        // and index 12; the outer % n makes the pad 0 when already aligned.
        int pad = (n - ((index - base) % n)) % n;
        need(pad);
        index += pad;
    }

    public int read() {
        // Returns -1 at the end instead of throwing, as InputStream.read does.
        return index < end ? (buf[index++] & 0xff) : -1;
    }

    public boolean read_boolean() {
        // Any nonzero octet reads as true.
        return read_octet() != 0;
    }

    public char read_char() {
        // The octet becomes a char from 0 to 255 without consulting the char code set.
        return (char) (read_octet() & 0xff);
    }

    /** GIOP 1.0/1.1: an aligned ushort in the stream's byte order; GIOP 1.2: a length octet and UTF-16. */
    public char read_wchar() {
        // The older form is two octets in the stream's byte order, aligned like a short.
        if (giopMinor < 2)
            return (char) read_short();
        // The length octet counts octets, mark included; an empty or mark-only wchar gives 0, and
        // only the first char of the decoded text is kept.
        String s = readUTF16(read_octet() & 0xff);
        return s.length() == 0 ? 0 : s.charAt(0);
    }

    /** len octets of UTF-16: a byte-order mark decides the order, big-endian without one. */
    private String readUTF16(int len) {
        need(len);
        boolean le = false;
        int i = 0;
        // Two octets sum to 0x1fd only as FE FF or FF FE; FF first means little-endian, and i = 2
        // skips the mark.
        if (len >= 2 && (buf[index] & 0xff) + (buf[index + 1] & 0xff) == 0x1fd) {
            le = buf[index] == (byte) 0xff;
            i = 2;
        }
        StringBuffer sb = new StringBuffer(len / 2);
        // An odd final octet is not decoded, yet index still moves past all len octets, keeping
        // later reads in step.
        for (; i + 1 < len; i += 2) {
            int b0 = buf[index + i] & 0xff, b1 = buf[index + i + 1] & 0xff;
            sb.append((char) (le ? (b1 << 8) | b0 : (b0 << 8) | b1));
        }
        index += len;
        return sb.toString();
    }

    public byte read_octet() {
        need(1);
        return buf[index++];
    }

    public short read_short() {
        align(2);
        need(2);
        // Big-endian octets 0x12 0x34 give 0x1234, little-endian 0x3412; the cast keeps the sign,
        // so 0xFFFF reads as -1, read_ushort included.
        int b0 = buf[index++] & 0xff, b1 = buf[index++] & 0xff;
        return (short) (little ? (b1 << 8) | b0 : (b0 << 8) | b1);
    }

    public short read_ushort() {
        return read_short();
    }

    public int read_long() {
        align(4);
        need(4);
        int v;
        // Each octet is masked to 0 to 255 before shifting so a negative byte does not sign-extend
        // into the higher bits.
        if (little)
            v = (buf[index] & 0xff) | ((buf[index + 1] & 0xff) << 8) | ((buf[index + 2] & 0xff) << 16) | ((buf[index + 3] & 0xff) << 24);
        else
            v = ((buf[index] & 0xff) << 24) | ((buf[index + 1] & 0xff) << 16) | ((buf[index + 2] & 0xff) << 8) | (buf[index + 3] & 0xff);
        index += 4;
        return v;
    }

    public int read_ulong() {
        return read_long();
    }

    public long read_longlong() {
        align(8);
        need(8);
        long v = 0;
        for (int i = 0; i < 8; i++) {
            // For little-endian the loop takes the octets from last to first, so the first octet
            // ends in the low eight bits: 01 then seven zeros gives 1.
            long b = buf[index + (little ? 7 - i : i)] & 0xff;
            v = (v << 8) | b;
        }
        index += 8;
        return v;
    }

    public long read_ulonglong() {
        return read_longlong();
    }

    public float read_float() {
        // float and double reuse the integer reads, sharing their alignment and byte order and
        // taking the value as IEEE 754 bits.
        return Float.intBitsToFloat(read_long());
    }

    public double read_double() {
        return Double.longBitsToDouble(read_longlong());
    }

    public String read_string() {
        // The length counts the terminating null, so "ab" arrives as 3; zero or a length beyond
        // the data throws MARSHAL before decoding.
        int len = read_ulong();
        if (len <= 0 || len > end - index)
            throw new MARSHAL("Bad string length " + len, 1229125826, CompletionStatus.COMPLETED_MAYBE);
        // An unmapped code set falls back to ISO8859_1; decoding takes len - 1 octets to leave out
        // the null, while index moves past all len.
        String enc = CodeSetMapping.mapToJavaEncoding(getCharCodeSet());
        try {
            String s = new String(buf, index, len - 1, enc == null ? "ISO8859_1" : enc);
            index += len;
            return s;
        } catch (UnsupportedEncodingException e) {
            // Reached when the Java runtime lacks the encoding; index has not yet moved past the
            // string.
            throw new DATA_CONVERSION(e.toString(), 1330446337, CompletionStatus.COMPLETED_NO);
        }
    }

    /** The two forms CDROutputStream.write_wstring writes. */
    public String read_wstring() {
        // Unlike read_string, zero is accepted. For GIOP 1.2 the length counts octets; before 1.2
        // it counts wchars, terminating null included.
        int len = read_ulong();
        if (len < 0 || len > end - index)
            throw new MARSHAL("Bad wstring length " + len, 1229125827, CompletionStatus.COMPLETED_MAYBE);
        if (giopMinor >= 2)
            return readUTF16(len);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            char c = (char) read_short();
            // A zero char is dropped only in the last position: "ab" sent with length 3 gives
            // "ab", while a zero inside the string stays.
            if (c != 0 || i < len - 1)
                sb.append(c);
        }
        return sb.toString();
    }

    public void read_boolean_array(boolean[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            value[offset + i] = read_boolean();
    }

    public void read_char_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            value[offset + i] = read_char();
    }

    public void read_wchar_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            value[offset + i] = read_wchar();
    }

    public void read_octet_array(byte[] value, int offset, int length) {
        // One bounds check, then a bulk copy instead of a check per octet.
        need(length);
        System.arraycopy(buf, index, value, offset, length);
        index += length;
    }

    public void read_short_array(short[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            value[offset + i] = read_short();
    }

    public void read_ushort_array(short[] value, int offset, int length) {
        read_short_array(value, offset, length);
    }

    public void read_long_array(int[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            value[offset + i] = read_long();
    }

    public void read_ulong_array(int[] value, int offset, int length) {
        read_long_array(value, offset, length);
    }

    public void read_longlong_array(long[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            value[offset + i] = read_longlong();
    }

    public void read_ulonglong_array(long[] value, int offset, int length) {
        read_longlong_array(value, offset, length);
    }

    public void read_float_array(float[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            value[offset + i] = read_float();
    }

    public void read_double_array(double[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            value[offset + i] = read_double();
    }

    /** The object of the IOR read; null for the null IOR. */
    public org.omg.CORBA.Object read_Object() {
        // The IOR reads itself from this stream; a null IOR gives null, any other goes through the
        // ORB to an object.
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb);
        ior.read(this);
        return ior.isNull() ? null : orb.IORToObject(ior);
    }

    /** The object of the IOR read, as an instance of the stub class clz. */
    public org.omg.CORBA.Object read_Object(Class clz) {
        org.omg.CORBA.Object obj = read_Object();
        // null, or an object that already is of clz, is returned unchanged.
        if (obj == null || clz.isInstance(obj))
            return obj;
        try {
            // clz needs a public no-argument constructor and must be an ObjectImpl; the new stub
            // shares the delegate of the object read, so both reach the same target.
            org.omg.CORBA.portable.ObjectImpl stub = (org.omg.CORBA.portable.ObjectImpl) clz.newInstance();
            stub._set_delegate(((org.omg.CORBA.portable.ObjectImpl) obj)._get_delegate());
            return stub;
        } catch (Exception e) {
            // Any exception in the block, a ClassCastException included, becomes MARSHAL.
            throw new MARSHAL("No stub of " + clz + ": " + e, 1229125803, CompletionStatus.COMPLETED_NO);
        }
    }

    public org.omg.CORBA.TypeCode read_TypeCode() {
        return TypeCodeImpl.readTypeCode(orb, this);
    }

    public org.omg.CORBA.Any read_any() {
        // The TypeCode comes first and tells the Any how to read the value that follows it.
        org.omg.CORBA.TypeCode tc = read_TypeCode();
        org.omg.CORBA.Any any = orb.create_any();
        any.read_value(this, tc);
        return any;
    }

    /** Packed decimal up to the sign half-octet; scale 0 (the TypeCode gives the scale). */
    public java.math.BigDecimal read_fixed() {
        // Each octet gives two digits, high half first, until a low half of 0xc or 0xf (positive)
        // or 0xd (negative): octets 0x12 0x3d give -123.
        StringBuffer sb = new StringBuffer();
        while (true) {
            int b = read_octet() & 0xff;
            int hi = b >> 4, lo = b & 0xf;
            sb.append((char) ('0' + hi));
            if (lo == 0xc || lo == 0xd || lo == 0xf) {
                java.math.BigDecimal v = new java.math.BigDecimal(sb.toString());
                return lo == 0xd ? v.negate() : v;
            }
            sb.append((char) ('0' + lo));
        }
    }

    public java.math.BigDecimal read_fixed(short digits, short scale) {
        // The point is placed by scale: 123 read with scale 2 gives 1.23.
        return read_fixed().movePointLeft(scale);
    }

    /** The position in the buffer, for TypeCode indirections. */
    public int getPosition() {
        return index;
    }

    /** A stream over the encapsulation that comes next (its byte-order octet read); this one moves past it. */
    public CDRInputStream readEncapsulation() {
        // The nested stream shares buf with base at the encapsulation's first octet, so its
        // alignment restarts there; this stream jumps past all len octets whether or not the
        // nested one is read to its end.
        int len = read_ulong();
        need(len);
        CDRInputStream in = new CDRInputStream(orb, buf, index, len, little, giopMinor);
        index += len;
        // The nested stream starts with this stream's byte order until its own first octet is read
        // here.
        in.consumeEndian();
        return in;
    }

    /**
     * A value: null, the value an indirection points back to, a WStringValue as a String, a value
     * of an IDL id from its factory, else the class of the RMI repository id read by the
     * ValueHandler. An indirection to a value still being read throws IndirectionException.
     */
    public java.io.Serializable read_value() {
        // start is the tag's own position after read_long has aligned it; valuesRead records the
        // value under it.
        int tag = read_long();
        int start = index - 4;
        if (tag == 0)
            return null;
        if (tag == -1) {
            // The offset counts from the offset field itself: at 40 with offset -32 it points to a
            // tag at 8.
            int at = index;
            at += read_long();
            java.io.Serializable v = (java.io.Serializable) valuesRead.get(Integer.valueOf(at));
            // No entry means the target is still being read or was never recorded here; the
            // exception carries the position.
            if (v == null)
                throw new org.omg.CORBA.portable.IndirectionException(at);
            return v;
        }
        // The top 24 bits must be 0x7fffff, bits 1-2 must announce a repository id, and bit 3,
        // chunking, must be clear; bit 0 means a codebase string comes next.
        if ((tag & 0xffffff00) != 0x7fffff00 || (tag & 6) == 0 || (tag & 8) != 0)
            throw new MARSHAL("Unsupported value tag " + Integer.toHexString(tag), 1229125831, CompletionStatus.COMPLETED_MAYBE);
        String codebase = (tag & 1) != 0 ? read_string() : null;
        // With bits 1-2 both set, a count of ids follows; only the first is used and the rest are
        // read to stay in step.
        int n = (tag & 6) == 6 ? read_long() : 1;
        String id = read_string();
        for (int i = 1; i < n; i++)
            read_string();
        java.io.Serializable v;
        if (id.equals(CDROutputStream.WSTRING_ID)) {
            v = read_wstring();
        } else if (id.startsWith("IDL:")) {
            // Kept so that read_value(Serializable), when a factory calls it, can register the
            // value under this tag position before its state is read.
            valueStart = start;
            v = orb.lookup_value_factory(id).read_value(this);
        } else {
            try {
                // The class name comes from the repository id and loads with the codebase, when
                // given; the ValueHandler receives start, the tag's position.
                Class c = javax.rmi.CORBA.Util.loadClass(com.ibm.rmi.util.Utility.classNameOf(id), codebase, null);
                v = javax.rmi.CORBA.Util.createValueHandler().readValue(this, start, c, id, null);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new MARSHAL(e.toString(), 1229125832, CompletionStatus.COMPLETED_MAYBE);
            }
        }
        // Recorded only after reading, so an indirection back to this value from inside its own
        // state fails unless a factory registered it earlier.
        valuesRead.put(Integer.valueOf(start), v);
        return v;
    }

    /**
     * The repository id and class given are ignored; the tag decides.
     */
    public java.io.Serializable read_value(String rep_id) {
        return read_value();
    }

    public java.io.Serializable read_value(Class clz) {
        return read_value();
    }

    /** For a value factory, once the header is read: the StreamableValue given, read by its _read. */
    public java.io.Serializable read_value(java.io.Serializable value) {
        // Registered before _read so an indirection inside the value's own state resolves to it.
        valuesRead.put(Integer.valueOf(valueStart), value);
        ((org.omg.CORBA.portable.StreamableValue) value)._read(this);
        return value;
    }

    public java.io.Serializable read_value(org.omg.CORBA.portable.BoxedValueHelper factory) {
        // A nonzero tag is taken to be followed by exactly one repository id, which is read and
        // skipped before the helper reads the state.
        if (read_long() == 0)
            return null;
        read_string();
        return factory.read_value(this);
    }

    public Object read_abstract_interface() {
        // true announces an object reference and false a value, as write_abstract_interface writes
        // them.
        return read_boolean() ? (Object) read_Object() : read_value();
    }

    public Object read_abstract_interface(Class clz) {
        return read_abstract_interface();
    }

    public org.omg.CORBA.Principal read_Principal() {
        // An octet count, then that many octets; read_octet_array throws MARSHAL if the count runs
        // past the data.
        final byte[] b = new byte[read_ulong()];
        read_octet_array(b, 0, b.length);
        // The Principal holds the array read, not a copy, and name(byte[]) replaces it.
        return new org.omg.CORBA.Principal() {
            private byte[] value = b;

            public byte[] name() {
                return value;
            }

            public void name(byte[] v) {
                value = v;
            }
        };
    }
}
