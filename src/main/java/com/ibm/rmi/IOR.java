package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;

import java.util.Vector;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;

/**
 * An IOR: a repository id and its tagged profiles, of which the IIOP profile is used. An IOR
 * that was read keeps its profiles as read, so it is written back unchanged.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR {
    /** The null reference: no type id and no profiles. */
    public static final IOR NULL = new IOR(null);

    protected com.ibm.rmi.corba.ORB orb;
    protected String typeId = "";
    protected Profile profile = null;
    protected ConnectionKey connectionKey = null;
    /** The profiles as read: Object[] { Integer tag, byte[] data }. */
    private Vector profiles = null;

    public IOR(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    /** An IOR with one IIOP profile carrying the ORB's code sets; a null host makes it headless. */
    public IOR(com.ibm.rmi.corba.ORB orb, String typeId, String host, int port, ObjectKey key, ConnectionKey connectionKey) {
        this.orb = orb;
        this.typeId = typeId;
        this.profile = new Profile(orb.getMaxGIOPMinor(), host, port, key);
        this.profile.setCodeSetComponentInfo((CodeSetComponentInfo) ((com.ibm.CORBA.iiop.ORB) orb).getCodeSetComponentInfo());
        this.connectionKey = connectionKey;
        com.ibm.rmi.pi.IORInfoImpl.establish(orb, profile);
    }

    public com.ibm.CORBA.iiop.Profile getProfile() {
        return profile;
    }

    public String getTypeId() {
        return typeId;
    }

    public ConnectionKey getConnectionKey() {
        return connectionKey;
    }

    public boolean isHeadless() {
        return profile != null && profile.getHost() == null;
    }

    /** True for the IOR of a bootstrap server: the object key "INIT". */
    public boolean isBootstrap() {
        return profile != null && "INIT".equals(new String(profile.getObjectKeyObject().getBytes()));
    }

    public boolean isNull() {
        return profile == null;
    }

    public String stringify() {
        return stringify(orb);
    }

    /** "IOR:" and the hex digits of the IOR as an encapsulation. */
    public String stringify(com.ibm.rmi.corba.ORB orb) {
        CDROutputStream out = new CDROutputStream(null);
        out.putEndian();
        write(out);
        byte[] b = out.toByteArray();
        return "IOR:" + com.ibm.rmi.util.Utility.toHex(b, 0, b.length);
    }

    /** Parses an "IOR:" string; BAD_PARAM when it is not one. */
    public static IOR parse(com.ibm.rmi.corba.ORB orb, String str) {
        try {
            if (!str.startsWith("IOR:") || str.length() % 2 != 0)
                throw new IllegalArgumentException(str);
            byte[] b = new byte[(str.length() - 4) / 2];
            for (int i = 0; i < b.length; i++) {
                int hi = Character.digit(str.charAt(4 + 2 * i), 16), lo = Character.digit(str.charAt(5 + 2 * i), 16);
                if (hi < 0 || lo < 0)
                    throw new IllegalArgumentException(str);
                b[i] = (byte) ((hi << 4) | lo);
            }
            IOR ior = new IOR(orb);
            ior.read(Profile.encapsulation(b));
            return ior;
        } catch (RuntimeException e) {
            throw new BAD_PARAM("Bad IOR string: " + e, 1229124146, CompletionStatus.COMPLETED_NO);
        }
    }

    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo() {
        return profile == null ? null : profile.getCodeSetComponentInfo();
    }

    public void read(org.omg.CORBA.portable.InputStream in) {
        typeId = in.read_string();
        profiles = new Vector();
        for (int n = in.read_ulong(); n > 0; n--) {
            int tag = in.read_ulong();
            byte[] data = Profile.readOctets(in);
            if (tag == 0 && profile == null)
                profile = Profile.read(data);
            profiles.add(new Object[] { new Integer(tag), data });
        }
    }

    public void write(org.omg.CORBA.portable.OutputStream out) {
        out.write_string(typeId);
        if (profiles == null) {
            out.write_ulong(profile == null ? 0 : 1);
            if (profile != null) {
                out.write_ulong(0);
                Profile.writeOctets(out, profile.toBytes());
            }
            return;
        }
        out.write_ulong(profiles.size());
        for (int i = 0; i < profiles.size(); i++) {
            Object[] p = (Object[]) profiles.get(i);
            out.write_ulong(((Integer) p[0]).intValue());
            Profile.writeOctets(out, (byte[]) p[1]);
        }
    }

    public boolean equals(Object o) {
        if (!(o instanceof IOR))
            return false;
        IOR other = (IOR) o;
        return typeId.equals(other.typeId) && (profile == null ? other.profile == null : profile.equals(other.profile));
    }

    public int hashCode() {
        return profile == null ? 0 : profile.hashCode();
    }

    public String toString() {
        return "IOR[" + typeId + (profile == null ? "" : " " + profile.getHost() + ":" + profile.getPort() + " " + profile.getObjectKeyObject()) + "]";
    }
}
