/*
 * Models an IIOP profile body and converts it to and from its CDR encapsulation. Components are
 * kept as raw tagged byte arrays in arrival order, so writing back a profile that was read keeps
 * components this code does not interpret. The code-set component is also decoded into codeSets.
 * The static helpers for encapsulations and length-prefixed octet sequences are shared with IOR,
 * which uses them to read and write whole profiles.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;

import java.util.Vector;

/**
 * The IIOP profile body (TAG_INTERNET_IOP) of GIOP 1.0 to 1.2: version, host, port, object key
 * and, from 1.1 on, tagged components, kept in their order (TAG_CODE_SETS also parsed).
 */
public class Profile implements com.ibm.CORBA.iiop.Profile {
    private byte minor;
    private String host;
    private int port;
    private ObjectKey key;
    private CodeSetComponentInfo codeSets = null;
    /** The tagged components: Object[] { Integer tag, byte[] data }. */
    private Vector components = new Vector();

    public Profile(byte minor, String host, int port, ObjectKey key) {
        this.minor = minor;
        this.host = host;
        this.port = port;
        this.key = key;
    }

    public byte getMinor() {
        return minor;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public ObjectKey getObjectKeyObject() {
        return key;
    }

    public CodeSetComponentInfo getCodeSetComponentInfo() {
        return codeSets;
    }

    /**
     * Records the component and also appends it, as tag 1 with its own byte-order octet, to
     * components. Calling this twice appends a second code-set component.
     */
    public void setCodeSetComponentInfo(CodeSetComponentInfo info) {
        codeSets = info;
        CDROutputStream out = new CDROutputStream(null);
        out.putEndian();
        info.write(out);
        components.add(new Object[] { new Integer(1), out.toByteArray() });
    }

    /** The tagged components, Object[] { Integer tag, byte[] data } in order; IOR interceptors add to them. */
    public Vector getComponents() {
        return components;
    }

    /** An input stream over an encapsulation, past its byte-order octet. */
    public static CDRInputStream encapsulation(byte[] data) {
        // Reads the whole array as a GIOP minor 2 stream. consumeEndian takes the first octet to
        // set the byte order for the reads that follow.
        CDRInputStream in = new CDRInputStream(null, data, 0, data.length, false, 2);
        in.consumeEndian();
        return in;
    }

    public static byte[] readOctets(org.omg.CORBA.portable.InputStream in) {
        byte[] b = new byte[in.read_ulong()];
        in.read_octet_array(b, 0, b.length);
        return b;
    }

    public static void writeOctets(org.omg.CORBA.portable.OutputStream out, byte[] b) {
        out.write_ulong(b.length);
        out.write_octet_array(b, 0, b.length);
    }

    /** Parses the profile body (an encapsulation). */
    public static Profile read(byte[] data) {
        CDRInputStream in = encapsulation(data);
        // The major version octet is read and discarded; toBytes always writes 1.
        in.read_octet();
        byte minor = in.read_octet();
        String host = in.read_string();
        // An empty host string is the wire form of a headless profile, and toBytes writes a null
        // host back as the empty string.
        host = host.length() == 0 ? null : host; // headless
        // The mask keeps ports above 32767 positive: a ushort that reads as -1 becomes 65535.
        int port = in.read_ushort() & 0xffff;
        Profile p = new Profile(minor, host, port, new ObjectKey(readOctets(in)));
        // GIOP 1.0 profiles carry no component list, so the count is read only when minor is at
        // least 1.
        for (int i = minor >= 1 ? in.read_ulong() : 0; i > 0; i--) {
            int tag = in.read_ulong();
            byte[] d = readOctets(in);
            if (tag == 1)
                p.codeSets = CodeSetComponentInfo.read(encapsulation(d));
            p.components.add(new Object[] { new Integer(tag), d });
        }
        return p;
    }

    /** The profile body as an encapsulation. */
    public byte[] toBytes() {
        CDROutputStream out = new CDROutputStream(null);
        out.putEndian();
        out.write_octet((byte) 1);
        out.write_octet(minor);
        out.write_string(host == null ? "" : host);
        // The cast keeps the low 16 bits, which is the inverse of the mask in read.
        out.write_ushort((short) port);
        writeOctets(out, key.getBytes());
        // When minor is 0, the components are not written, including one added by
        // setCodeSetComponentInfo.
        if (minor >= 1) {
            out.write_ulong(components.size());
            for (int i = 0; i < components.size(); i++) {
                Object[] c = (Object[]) components.get(i);
                out.write_ulong(((Integer) c[0]).intValue());
                writeOctets(out, (byte[]) c[1]);
            }
        }
        return out.toByteArray();
    }

    public boolean equals(Object o) {
        if (!(o instanceof Profile))
            return false;
        Profile p = (Profile) o;
        // Equality uses only host, port and key; version and components are ignored. This agrees
        // with hashCode, which uses only key and port.
        return port == p.port && key.equals(p.key) && (host == null ? p.host == null : host.equals(p.host));
    }

    public int hashCode() {
        return key.hashCode() ^ port;
    }
}
