package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * A corbaloc: URL, <code>corbaloc:&lt;address&gt;[,&lt;address&gt;]*[/&lt;key&gt;]</code> with
 * the addresses <code>rir:</code> and <code>[iiop]:[1.x@]host[:port]</code> (port 2809 by
 * default) and a %-escaped key. Malformed strings give BAD_PARAM with the OMG minor codes 8 (bad
 * address) and 9 (bad key).
 */
public class Corbaloc implements ObjectURL {
    protected String str;

    public Corbaloc(String str) {
        this.str = str;
    }

    public boolean isIOR() {
        return false;
    }

    public org.omg.CORBA.Object resolve(ORB orb) {
        return locate(orb, str.substring(str.indexOf(':') + 1), "");
    }

    /**
     * The object at the address list and key of loc (defaultKey when there is no "/"). Of
     * several addresses the first whose object answers _non_existent with false is taken, or
     * else the last.
     */
    protected org.omg.CORBA.Object locate(ORB orb, String loc, String defaultKey) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "locate:40", loc);
        int slash = loc.indexOf('/');
        byte[] key = slash < 0 ? defaultKey.getBytes() : unescape(loc.substring(slash + 1));
        // Parse every address before any is used, so a malformed one is never hidden.
        String[] addrs = (slash < 0 ? loc : loc.substring(0, slash)).split(",", -1);
        com.ibm.rmi.IOR[] iors = new com.ibm.rmi.IOR[addrs.length];
        for (int i = 0; i < addrs.length; i++)
            iors[i] = parseAddress(orb, addrs[i], key);
        org.omg.CORBA.Object obj = null;
        for (int i = 0; i < iors.length; i++) {
            if (iors[i] == null) {
                // rir: the key names an initial reference, NameService when it is empty.
                String name = key.length == 0 ? "NameService" : new String(key, java.nio.charset.StandardCharsets.ISO_8859_1);
                try {
                    obj = orb.resolve_initial_references(name);
                } catch (InvalidName e) {
                    throw new BAD_PARAM("corbaloc:rir: unknown name " + name, 1330446346, CompletionStatus.COMPLETED_NO);
                }
            } else
                obj = orb.IORToObject(iors[i]);
            if (i == iors.length - 1)
                break;
            try {
                if (!obj._non_existent())
                    break;
            } catch (SystemException e) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, this, "locate:67", "Address " + (i + 1) + " fails", e.toString());
            }
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "locate:71");
        return obj;
    }

    /** The IOR for an iiop address, null for rir:. */
    private com.ibm.rmi.IOR parseAddress(ORB orb, String addr, byte[] key) {
        if (addr.equals("rir:"))
            return null;
        String a;
        if (addr.startsWith("iiop:"))
            a = addr.substring(5);
        else if (addr.startsWith(":"))
            a = addr.substring(1);
        else
            throw badAddress(addr);
        // The version is checked and dropped: the IORs built here carry the ORB's MaxGIOPMinor.
        int at = a.indexOf('@');
        if (at >= 0) {
            if (!a.substring(0, at).matches("1\\.[0-9]+"))
                throw badAddress(addr);
            a = a.substring(at + 1);
        }
        int end = a.startsWith("[") ? a.indexOf(']') + 1 : a.indexOf(':');
        if (end < 0)
            end = a.length();
        String host = a.substring(0, end);
        int port = 2809;
        if (end < a.length()) {
            try {
                if (a.charAt(end) != ':')
                    throw new NumberFormatException();
                port = Integer.parseInt(a.substring(end + 1));
            } catch (NumberFormatException e) {
                throw badAddress(addr);
            }
        }
        if (host.length() == 0 || port < 0 || port > 65535)
            throw badAddress(addr);
        if (host.startsWith("["))
            host = host.substring(1, host.length() - 1);
        return new com.ibm.rmi.IOR(orb, "", host, port, new ObjectKey(key), null);
    }

    private static BAD_PARAM badAddress(String addr) {
        return new BAD_PARAM("Bad corbaloc address: " + addr, 1330446344, CompletionStatus.COMPLETED_NO);
    }

    /** The bytes of a %-escaped string. */
    protected static byte[] unescape(String s) {
        byte[] b = new byte[s.length()];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                int hi = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
                int lo = hi < 0 ? -1 : Character.digit(s.charAt(i + 2), 16);
                if (lo < 0)
                    throw new BAD_PARAM("Bad escape in " + s, 1330446345, CompletionStatus.COMPLETED_NO);
                b[n++] = (byte) (hi * 16 + lo);
                i += 2;
            } else
                b[n++] = (byte) c;
        }
        byte[] r = new byte[n];
        System.arraycopy(b, 0, r, 0, n);
        return r;
    }
}
