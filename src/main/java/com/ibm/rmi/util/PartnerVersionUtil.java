package com.ibm.rmi.util;

/**
 * The ORB version exchanged with partners (the partner version service context), and the rules
 * that depend on a partner's version. A version packs the major number in the high 16 bits and the
 * minor in the low 16 bits. Major numbers from 0x1400 up are ORBs for 1.4 JDKs.
 */
public class PartnerVersionUtil {
    private static final short ORB_MAJOR = (short) 0x1420;

    private static final short ORB_MINOR = (short) 8;

    /** The first major number of the ORBs for 1.4 JDKs. */
    private static final short ORB14_MAJOR = (short) 0x1400;

    /** The first major number whose ORBs send wchar data in the 1.2 way. */
    private static final short WCHAR_MAJOR = (short) 0x1310;

    public static short getORB_MAJOR() {
        return ORB_MAJOR;
    }

    public static short getORB_MINOR() {
        return ORB_MINOR;
    }

    public static int pack(short major, short minor) {
        return ((major & 0xffff) << 16) | (minor & 0xffff);
    }

    public static boolean isORB14OrGreater(short major, short minor) {
        return (major & 0xffff) >= ORB14_MAJOR;
    }

    /**
     * True when the partner handles wchar data; an unknown partner (-1) is taken to be a
     * foreign ORB, which does.
     */
    public static boolean useWChar(short major, short minor) {
        return major == -1 || (major & 0xffff) >= WCHAR_MAJOR;
    }

    /**
     * True when the partner keeps the connection contexts of the first request, so later requests
     * need not carry them (bit 0 of the extended version).
     */
    public static boolean requestContextsAreCached(short major, short minor, short extended) {
        return extended != -1 && (extended & 1) != 0;
    }
}
