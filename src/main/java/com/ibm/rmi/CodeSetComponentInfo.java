/*
 * Holds the code-set component for char and wchar data, writes and reads it as a component body,
 * and picks the transmission code sets for a client talking to a server. The two-argument
 * constructor builds this ORB's own component, listing as conversion sets the fallback sets other
 * than the native one. negotiate compares the client's sets with the server's in a fixed order of
 * preference. It wraps the two chosen ids in a CodeSetContext, which travels as two ulongs.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDROutputStream;

/**
 * The TAG_CODE_SETS component: for char and for wchar data, a native code set and the code sets
 * it converts to. Negotiation follows CORBA 13.10.2.6.
 */
public class CodeSetComponentInfo implements com.ibm.CORBA.iiop.CodeSetComponentInfo {
    public static final int ISO_8859_1 = 0x00010001;
    public static final int UTF_8 = 0x05010001;
    public static final int UCS_2 = 0x00010100;
    public static final int UTF_16 = 0x00010109;

    public final int charNative;
    public final int[] charConversion;
    public final int wcharNative;
    public final int[] wcharConversion;

    /** The component this ORB puts in its IORs: the natives, converting to the fallbacks. */
    public CodeSetComponentInfo(int charNative, int wcharNative) {
        // Example: a charNative of UTF_8 gives charConversion {ISO_8859_1}. A native outside the
        // fallback list keeps both UTF_8 and ISO_8859_1.
        this(charNative, others(charNative, new int[] { UTF_8, ISO_8859_1 }), wcharNative,
                others(wcharNative, new int[] { UTF_16, UCS_2 }));
    }

    public CodeSetComponentInfo(int charNative, int[] charConversion, int wcharNative, int[] wcharConversion) {
        this.charNative = charNative;
        this.charConversion = charConversion;
        this.wcharNative = wcharNative;
        this.wcharConversion = wcharConversion;
    }

    /**
     * Copies each entry of all that differs from nativeSet, in order, then trims the result to
     * exactly the number of entries kept. Duplicates in all are kept.
     */
    private static int[] others(int nativeSet, int[] all) {
        int n = 0;
        int[] result = new int[all.length];
        for (int i = 0; i < all.length; i++)
            if (all[i] != nativeSet)
                result[n++] = all[i];
        int[] trimmed = new int[n];
        System.arraycopy(result, 0, trimmed, 0, n);
        return trimmed;
    }

    /** The transmission code sets for a client with this component talking to the target. */
    public Object negotiate(com.ibm.CORBA.iiop.CodeSetComponentInfo target) {
        // The cast requires the target component to be this class; any other implementation throws
        // ClassCastException.
        CodeSetComponentInfo server = (CodeSetComponentInfo) target;
        return new CodeSetContext(negotiate(charNative, charConversion, server.charNative, server.charConversion, UTF_8),
                negotiate(wcharNative, wcharConversion, server.wcharNative, server.wcharConversion, UTF_16));
    }

    /**
     * Preference order: equal natives; then the client's native if the server converts to it; then
     * the server's native if the client converts to it; then the first client conversion set the
     * server also lists; otherwise the fallback. Example: a client native ISO_8859_1 converting to
     * {UTF_8}, against a server native UTF_8 with no conversion sets, fails steps one and two, and
     * step three returns UTF_8.
     */
    private static int negotiate(int clientNative, int[] clientConv, int serverNative, int[] serverConv, int fallback) {
        if (clientNative == serverNative)
            return clientNative;
        if (contains(serverConv, clientNative))
            return clientNative;
        if (contains(clientConv, serverNative))
            return serverNative;
        for (int i = 0; i < clientConv.length; i++)
            if (contains(serverConv, clientConv[i]))
                return clientConv[i];
        return fallback;
    }

    private static boolean contains(int[] sets, int set) {
        for (int i = 0; i < sets.length; i++)
            if (sets[i] == set)
                return true;
        return false;
    }

    /** Writes the component body (without the byte-order octet). */
    public void write(org.omg.CORBA.portable.OutputStream out) {
        // The field order is the layout that read expects: native, count, then conversion sets,
        // for char and then for wchar. The caller supplies the encapsulation's byte-order octet.
        out.write_ulong(charNative);
        out.write_ulong(charConversion.length);
        out.write_ulong_array(charConversion, 0, charConversion.length);
        out.write_ulong(wcharNative);
        out.write_ulong(wcharConversion.length);
        out.write_ulong_array(wcharConversion, 0, wcharConversion.length);
    }

    public static CodeSetComponentInfo read(org.omg.CORBA.portable.InputStream in) {
        int cn = in.read_ulong();
        // The count comes from the stream as a signed int. A count of 2^31 or more reads as
        // negative, and the array allocation throws.
        int[] cc = new int[in.read_ulong()];
        in.read_ulong_array(cc, 0, cc.length);
        int wn = in.read_ulong();
        int[] wc = new int[in.read_ulong()];
        in.read_ulong_array(wc, 0, wc.length);
        return new CodeSetComponentInfo(cn, cc, wn, wc);
    }

    /** The CODE_SETS service context: the transmission code sets for char and wchar data. */
    public static class CodeSetContext {
        public final int char_data;
        public final int wchar_data;

        public CodeSetContext(int char_data, int wchar_data) {
            this.char_data = char_data;
            this.wchar_data = wchar_data;
        }

        public void write(CDROutputStream out) {
            out.write_ulong(char_data);
            out.write_ulong(wchar_data);
        }

        public static CodeSetContext read(org.omg.CORBA.portable.InputStream in) {
            // c is read first so that char_data precedes wchar_data, which is the order write
            // uses.
            int c = in.read_ulong();
            return new CodeSetContext(c, in.read_ulong());
        }
    }
}
