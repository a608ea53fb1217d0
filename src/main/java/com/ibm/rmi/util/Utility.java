package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helpers shared by the ORB classes.
 */
public class Utility {
    /** The bytes in lower-case hex, two digits each. */
    public static String toHex(byte[] b, int offset, int length) {
        StringBuffer sb = new StringBuffer();
        for (int i = offset; i < offset + length; i++)
            sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16)).append(Character.forDigit(b[i] & 0xf, 16));
        return sb.toString();
    }

    /** Traces a debug message of the given object. */
    public static void dprint(Object obj, String msg) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, obj, "dprint", msg);
    }

    /**
     * Loads and instantiates &lt;class of the repository id&gt;DefaultFactory for IDL: and RMI:
     * repository ids; MARSHAL when there is no such class or it cannot be made.
     */
    public static org.omg.CORBA.portable.ValueFactory getFactory(Class clz, String codebase,
            org.omg.CORBA.ORB orb, String repId) {
        String className = clz != null ? clz.getName() : classNameOf(repId);
        if (className == null)
            throw new MARSHAL("No class for repository id " + repId, 1229125795, CompletionStatus.COMPLETED_MAYBE);
        try {
            Class factoryClass = javax.rmi.CORBA.Util.loadClass(className + "DefaultFactory", codebase,
                    clz == null ? null : clz.getClassLoader());
            return (org.omg.CORBA.portable.ValueFactory) factoryClass.newInstance();
        } catch (Exception e) {
            throw new MARSHAL("Cannot make the factory of " + repId + ": " + e, 1229125796, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * The Java class name a repository id names: "IDL:omg.org/CosNaming/Name:1.0" gives
     * org.omg.CosNaming.Name, "RMI:com.x.Y:0:0" gives com.x.Y; null for other ids.
     */
    public static String classNameOf(String repId) {
        if (repId == null)
            return null;
        if (repId.startsWith("RMI:")) {
            int end = repId.indexOf(':', 4);
            StringBuffer sb = new StringBuffer(repId.substring(4, end < 0 ? repId.length() : end));
            // \Uxxxx stands for a character such as $
            for (int i = sb.indexOf("\\U"); i >= 0 && i + 6 <= sb.length(); i = sb.indexOf("\\U", i + 1))
                sb.replace(i, i + 6, String.valueOf((char) Integer.parseInt(sb.substring(i + 2, i + 6), 16)));
            return sb.toString();
        }
        if (repId.startsWith("IDL:")) {
            int end = repId.lastIndexOf(':');
            String name = repId.substring(4, end > 4 ? end : repId.length());
            int slash = name.indexOf('/');
            if (slash > 0 && name.substring(0, slash).indexOf('.') > 0) {
                // A prefix such as omg.org is reversed into a package: org.omg.
                String prefix = name.substring(0, slash);
                StringBuffer sb = new StringBuffer();
                java.util.StringTokenizer st = new java.util.StringTokenizer(prefix, ".");
                java.util.List parts = new java.util.ArrayList();
                while (st.hasMoreTokens())
                    parts.add(st.nextToken());
                for (int i = parts.size() - 1; i >= 0; i--)
                    sb.append(parts.get(i)).append('.');
                name = sb.toString() + name.substring(slash + 1);
            }
            return name.replace('/', '.');
        }
        return null;
    }

    /**
     * Stubs are not cached for ties in this ORB, so there is nothing to purge.
     */
    public static void purgeStubForTie(Object tie) {
    }

    /** Writes the body of a SYSTEM_EXCEPTION reply: repository id, minor code, completion status. */
    public static void writeSystemException(SystemException ex, OutputStream out) {
        String name = ex.getClass().getName();
        out.write_string("IDL:omg.org/CORBA/" + name.substring(name.lastIndexOf('.') + 1) + ":1.0");
        out.write_ulong(ex.minor);
        out.write_ulong(ex.completed.value());
    }
}
