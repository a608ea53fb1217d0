package com.ibm.rmi.iiop;

import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.corba.TypeCodeImpl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;

/**
 * CDR encoding, big-endian, with primitives aligned from the start of the message or
 * encapsulation (index 0 of the buffer). Strings use the char code set and wstrings the wchar
 * code set of the stream, in the form GIOP 1.0/1.1 or 1.2 gives.
 */
public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream {
    private static final int DEFAULT_BUFFER_SIZE = 1024;
    static final String WSTRING_ID = "IDL:omg.org/CORBA/WStringValue:1.0";

    protected ORB orb;
    protected byte[] buf;
    protected int index = 0;
    protected int giopMinor = 2;
    private BufferPool pool = null;
    /** Added to index when aligning (a GIOP 1.1 Fragment continues its message's alignment). */
    protected int alignOffset = 0;
    /**
     * Bytes of the message sent in earlier fragments, less their headers: index + sent counts
     * over the whole message, as the receiver joins it.
     */
    protected int sent = 0;
    /** The position of each value written, for indirections. */
    private java.util.IdentityHashMap written = new java.util.IdentityHashMap();

    /** The size of a stream's first buffer when the ORB has no buffer pool. */
    public static int getDefaultBufferSize() {
        return DEFAULT_BUFFER_SIZE;
    }

    public CDROutputStream(ORB orb) {
        this(orb, 2);
    }

    public CDROutputStream(ORB orb, int giopMinor) {
        this.orb = orb;
        this.giopMinor = giopMinor;
        if (orb != null && orb.getBufferPool() != null) {
            pool = orb.getBufferPool();
            buf = pool.getBuffer();
        } else {
            buf = new byte[DEFAULT_BUFFER_SIZE];
        }
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    public int getGIOPMinor() {
        return giopMinor;
    }

    /** The char transmission code set. */
    protected int getCharCodeSet() {
        return orb == null ? CodeSetComponentInfo.ISO_8859_1 : orb.getCharEncoding();
    }

    /** The wchar transmission code set. */
    protected int getWCharCodeSet() {
        return orb == null ? CodeSetComponentInfo.UTF_16 : orb.getWCharEncoding();
    }

    public int size() {
        return index;
    }

    /** Makes room for n more bytes; a buffer of the large-data pool when that is big enough. */
    protected void reserve(int n) {
        if (index + n > buf.length) {
            int size = Math.max(buf.length * 2, index + n);
            BufferPool large = orb == null ? null : orb.getLargeDataBufferPool();
            if (large != null && size > large.getBufferSize())
                large = null;
            byte[] nb = large != null ? large.getBuffer() : new byte[size];
            System.arraycopy(buf, 0, nb, 0, index);
            releaseBuffer();
            pool = large;
            buf = nb;
        }
    }

    protected void align(int n) {
        int pad = (n - ((index + alignOffset) % n)) % n;
        reserve(pad + n);
        for (int i = 0; i < pad; i++)
            buf[index++] = 0;
    }

    public void putEndian() {
        write_boolean(false);
    }

    public byte[] toByteArray() {
        byte[] b = new byte[index];
        System.arraycopy(buf, 0, b, 0, index);
        return b;
    }

    public void releaseBuffer() {
        if (pool != null) {
            pool.releaseBuffer(buf);
            pool = null;
        }
    }

    public void writeTo(java.io.OutputStream out) throws IOException {
        out.write(buf, 0, index);
    }

    /** An input stream over what has been written. */
    public org.omg.CORBA.portable.InputStream create_input_stream() {
        return new CDRInputStream(orb, toByteArray(), 0, index, false, giopMinor);
    }

    public void write(int b) {
        write_octet((byte) b);
    }

    public void write_boolean(boolean value) {
        write_octet(value ? (byte) 1 : (byte) 0);
    }

    public void write_char(char value) {
        int cs = getCharCodeSet();
        if (value > (cs == CodeSetComponentInfo.UTF_8 ? 0x7f : 0xff))
            throw new DATA_CONVERSION("char " + (int) value + " does not fit one octet", 1330446337, CompletionStatus.COMPLETED_NO);
        write_octet((byte) value);
    }

    public void write_wchar(char value) {
        if (giopMinor < 2) {
            align(2);
            buf[index++] = (byte) (value >>> 8);
            buf[index++] = (byte) value;
        } else {
            write_octet((byte) 2);
            write_octet((byte) (value >>> 8));
            write_octet((byte) value);
        }
    }

    public void write_octet(byte value) {
        reserve(1);
        buf[index++] = value;
    }

    public void write_short(short value) {
        align(2);
        buf[index++] = (byte) (value >>> 8);
        buf[index++] = (byte) value;
    }

    public void write_ushort(short value) {
        write_short(value);
    }

    public void write_long(int value) {
        align(4);
        buf[index++] = (byte) (value >>> 24);
        buf[index++] = (byte) (value >>> 16);
        buf[index++] = (byte) (value >>> 8);
        buf[index++] = (byte) value;
    }

    public void write_ulong(int value) {
        write_long(value);
    }

    public void write_longlong(long value) {
        align(8);
        for (int i = 56; i >= 0; i -= 8)
            buf[index++] = (byte) (value >>> i);
    }

    public void write_ulonglong(long value) {
        write_longlong(value);
    }

    public void write_float(float value) {
        write_long(Float.floatToIntBits(value));
    }

    public void write_double(double value) {
        write_longlong(Double.doubleToLongBits(value));
    }

    public void write_string(String value) {
        if (value == null)
            throw new MARSHAL("null string", 1229125829, CompletionStatus.COMPLETED_MAYBE);
        byte[] bytes;
        int cs = getCharCodeSet();
        try {
            String enc = CodeSetMapping.mapToJavaEncoding(cs);
            bytes = value.getBytes(enc == null ? "ISO8859_1" : enc);
        } catch (UnsupportedEncodingException e) {
            throw new DATA_CONVERSION(e.toString(), 1330446337, CompletionStatus.COMPLETED_NO);
        }
        write_ulong(bytes.length + 1);
        write_octet_array(bytes, 0, bytes.length);
        write_octet((byte) 0);
    }

    /**
     * GIOP 1.2: an octet count and the UTF-16 big-endian bytes. GIOP 1.0 and 1.1: the count of
     * wchars with the terminating null, then each wchar as an aligned ushort.
     */
    public void write_wstring(String value) {
        if (value == null)
            throw new MARSHAL("null wstring", 1229125830, CompletionStatus.COMPLETED_MAYBE);
        int len = value.length();
        if (giopMinor < 2) {
            write_ulong(len + 1);
            for (int i = 0; i < len; i++)
                write_short((short) value.charAt(i));
            write_short((short) 0);
        } else {
            write_ulong(len * 2);
            reserve(len * 2);
            for (int i = 0; i < len; i++) {
                char c = value.charAt(i);
                buf[index++] = (byte) (c >>> 8);
                buf[index++] = (byte) c;
            }
        }
    }

    public void write_boolean_array(boolean[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            write_boolean(value[offset + i]);
    }

    public void write_char_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            write_char(value[offset + i]);
    }

    public void write_wchar_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            write_wchar(value[offset + i]);
    }

    public void write_octet_array(byte[] value, int offset, int length) {
        reserve(length);
        System.arraycopy(value, offset, buf, index, length);
        index += length;
    }

    public void write_short_array(short[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            write_short(value[offset + i]);
    }

    public void write_ushort_array(short[] value, int offset, int length) {
        write_short_array(value, offset, length);
    }

    public void write_long_array(int[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            write_long(value[offset + i]);
    }

    public void write_ulong_array(int[] value, int offset, int length) {
        write_long_array(value, offset, length);
    }

    public void write_longlong_array(long[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            write_longlong(value[offset + i]);
    }

    public void write_ulonglong_array(long[] value, int offset, int length) {
        write_longlong_array(value, offset, length);
    }

    public void write_float_array(float[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            write_float(value[offset + i]);
    }

    public void write_double_array(double[] value, int offset, int length) {
        for (int i = 0; i < length; i++)
            write_double(value[offset + i]);
    }

    /** Writes the IOR of the object; the null IOR for null. */
    public void write_Object(org.omg.CORBA.Object value) {
        if (value == null)
            com.ibm.rmi.IOR.NULL.write(this);
        else
            orb.objectToIOR(value).write(this);
    }

    public void write_TypeCode(org.omg.CORBA.TypeCode value) {
        TypeCodeImpl.writeTypeCode(orb, value, this);
    }

    public void write_any(org.omg.CORBA.Any value) {
        write_TypeCode(value.type());
        value.write_value(this);
    }

    /** Packed decimal: two digits an octet, the sign in the last half-octet. */
    public void write_fixed(java.math.BigDecimal value) {
        writeFixedDigits(value.unscaledValue().abs().toString(), value.signum() < 0);
    }

    /** Packed decimal of exactly the given digits and scale. */
    public void write_fixed(java.math.BigDecimal value, short digits, short scale) {
        java.math.BigDecimal scaled = value.setScale(scale, java.math.RoundingMode.DOWN);
        StringBuffer sb = new StringBuffer(scaled.unscaledValue().abs().toString());
        while (sb.length() < digits)
            sb.insert(0, '0');
        writeFixedDigits(sb.toString(), scaled.signum() < 0);
    }

    private void writeFixedDigits(String digits, boolean negative) {
        if (digits.length() % 2 == 0)
            digits = "0" + digits;
        for (int i = 0; i < digits.length() - 1; i += 2)
            write_octet((byte) (((digits.charAt(i) - '0') << 4) | (digits.charAt(i + 1) - '0')));
        int last = digits.charAt(digits.length() - 1) - '0';
        write_octet((byte) ((last << 4) | (negative ? 0xd : 0xc)));
    }

    private void writeValueHeader(String id) {
        write_long(0x7fffff02);
        write_string(id);
    }

    /**
     * A value: tag 0 for null, an indirection to a value written before, a String as a
     * WStringValue, a StreamableValue by its _write under its IDL repository id, anything else
     * through the ValueHandler under its RMI repository id; one repository id, no chunks.
     */
    public void write_value(java.io.Serializable value) {
        if (value == null) {
            write_long(0);
            return;
        }
        align(4);
        Integer at = (Integer) written.get(value);
        if (at != null) {
            write_long(-1);
            write_long(at.intValue() - index - sent);
            return;
        }
        written.put(value, Integer.valueOf(index + sent));
        if (value instanceof String) {
            writeValueHeader(WSTRING_ID);
            write_wstring((String) value);
        } else if (value instanceof org.omg.CORBA.portable.StreamableValue) {
            writeValueHeader(((org.omg.CORBA.portable.StreamableValue) value)._truncatable_ids()[0]);
            ((org.omg.CORBA.portable.StreamableValue) value)._write(this);
        } else {
            javax.rmi.CORBA.ValueHandler vh = javax.rmi.CORBA.Util.createValueHandler();
            value = vh.writeReplace(value);
            writeValueHeader(vh.getRMIRepositoryID(value.getClass()));
            vh.writeValue(this, value);
        }
    }

    public void write_value(java.io.Serializable value, String repository_id) {
        write_value(value);
    }

    public void write_value(java.io.Serializable value, Class clz) {
        write_value(value);
    }

    public void write_value(java.io.Serializable value, org.omg.CORBA.portable.BoxedValueHelper factory) {
        if (value == null) {
            write_long(0);
        } else {
            writeValueHeader(factory.get_id());
            factory.write_value(this, value);
        }
    }

    /** A boolean, true for an object reference, then the reference or the value. */
    public void write_abstract_interface(java.lang.Object obj) {
        boolean ref = obj instanceof org.omg.CORBA.Object;
        write_boolean(ref);
        if (ref)
            write_Object((org.omg.CORBA.Object) obj);
        else
            write_value((java.io.Serializable) obj);
    }

    public void write_Principal(org.omg.CORBA.Principal value) {
        byte[] b = value.name();
        write_ulong(b.length);
        write_octet_array(b, 0, b.length);
    }
}
