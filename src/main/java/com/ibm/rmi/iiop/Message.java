package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.rmi.Profile;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * A GIOP message: the 12-byte header (magic, version, flags, type, size) and what each type
 * adds to it. The header fields of a received message are read by readFields when its stream is
 * made; write writes them, with a size that IIOPOutputStream.writeTo fills in.
 */
public class Message {
    protected byte major;
    protected byte minor;
    protected byte flags = 0;
    protected int type;
    /** The size of the body, after the header. */
    protected int size = 0;
    protected int requestId = 0;
    /** GIOP 1.2 target address: the disposition (0 KeyAddr, 1 ProfileAddr, 2 ReferenceAddr) and the key. */
    protected short disposition = 0;
    protected ObjectKey objectKey;
    protected com.ibm.CORBA.iiop.ORB orb;

    public Message(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }

    /** Parses the header at offset and makes the message of its type. */
    public static Message createMessage(byte[] buf, int offset) throws GIOPVersionException {
        if (buf[offset] != 'G' || buf[offset + 1] != 'I' || buf[offset + 2] != 'O' || buf[offset + 3] != 'P')
            throw new MARSHAL("Not a GIOP message", 1229125833, CompletionStatus.COMPLETED_NO);
        byte major = buf[offset + 4], minor = buf[offset + 5];
        if (major != 1 || minor < 0 || minor > 2)
            throw new GIOPVersionException(major + "." + minor);
        Message m;
        switch (buf[offset + 7]) {
        case 0: m = new RequestMessage(major, minor); break;
        case 1: m = new ReplyMessage(null, 0, 0, major, minor); break;
        case 3: m = new LocateRequestMessage(0, null, major, minor, (short) 0); break;
        case 4: m = new LocateReplyMessage(0, 0, major, minor); break;
        case 6: m = new MessageErrorMessage(major, minor); break;
        default: m = new Message(major, minor); m.type = buf[offset + 7];
        }
        m.flags = buf[offset + 6];
        int b8 = buf[offset + 8] & 0xff, b9 = buf[offset + 9] & 0xff, b10 = buf[offset + 10] & 0xff, b11 = buf[offset + 11] & 0xff;
        m.size = m.isLittleEndian() ? (b11 << 24) | (b10 << 16) | (b9 << 8) | b8 : (b8 << 24) | (b9 << 16) | (b10 << 8) | b11;
        return m;
    }

    public byte getGIOPMajor() {
        return major;
    }

    public byte getGIOPMinor() {
        return minor;
    }

    /** The size of the whole message, header included. */
    public int getSize() {
        return 12 + size;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeName() {
        switch (type) {
        case 0: return "Request";
        case 1: return "Reply";
        case 2: return "CancelRequest";
        case 3: return "LocateRequest";
        case 4: return "LocateReply";
        case 5: return "CloseConnection";
        case 6: return "MessageError";
        case 7: return "Fragment";
        default: return "Unknown(" + type + ")";
        }
    }

    public int getRequestId() {
        return requestId;
    }

    public boolean isFragmentToFollow() {
        return minor >= 1 && (flags & 2) != 0;
    }

    public boolean isLittleEndian() {
        return (flags & 1) != 0;
    }

    public boolean preGIOP12() {
        return major == 1 && minor < 2;
    }

    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    /** True when a GIOP 1.2 target is addressed otherwise than the ORB asks. */
    public boolean needsReAddressing() {
        return !preGIOP12() && disposition != orb.getAddressingDisposition();
    }

    public ObjectKey getObjectKeyObject() {
        return objectKey;
    }

    /**
     * Reads the rest of a fragmented message: waits for the fragments that follow and joins
     * their bodies to the message's stream, then reads what the message's type has after the header.
     */
    public void read(IIOPInputStream in) {
        java.util.ArrayList frags = new java.util.ArrayList();
        int size = in.end - in.base;
        IIOPInputStream f;
        do {
            f = (IIOPInputStream) in.getConnection().getNextFragment(requestId, 0);
            frags.add(f);
            size += f.end - f.index;
        } while (f.message.isFragmentToFollow());
        byte[] b = new byte[size];
        int n = in.end - in.base;
        System.arraycopy(in.buf, in.base, b, 0, n);
        for (int i = 0; i < frags.size(); i++) {
            f = (IIOPInputStream) frags.get(i);
            System.arraycopy(f.buf, f.index, b, n, f.end - f.index);
            n += f.end - f.index;
        }
        in.index -= in.base;
        in.base = 0;
        in.end = size;
        in.buf = b;
        readStatus(in);
    }

    /** Reads what follows the header of a message that came whole, or in read once it is joined. */
    protected void readStatus(IIOPInputStream in) {
    }

    /** Writes the header and the type's fields. */
    public void write(IIOPOutputStream out) {
        out.write_octet((byte) 'G');
        out.write_octet((byte) 'I');
        out.write_octet((byte) 'O');
        out.write_octet((byte) 'P');
        out.write_octet(major);
        out.write_octet(minor);
        out.write_octet(flags);
        out.write_octet((byte) type);
        out.write_ulong(0);
        writeFields(out);
    }

    /** Reads the fields that follow the header (CancelRequest and 1.2 Fragment: the request id). */
    protected void readFields(IIOPInputStream in) {
        if (type == 2 || (type == 7 && minor >= 2))
            requestId = in.read_ulong();
    }

    protected void writeFields(IIOPOutputStream out) {
        if (type == 2 || (type == 7 && minor >= 2))
            out.write_ulong(requestId);
    }

    protected void readTarget(IIOPInputStream in) {
        disposition = in.read_short();
        if (disposition == 0)
            objectKey = new ObjectKey(Profile.readOctets(in));
        else if (disposition == 1) {
            in.read_ulong();
            objectKey = Profile.read(Profile.readOctets(in)).getObjectKeyObject();
        } else {
            in.read_ulong();
            com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb);
            ior.read(in);
            objectKey = ior.getProfile().getObjectKeyObject();
        }
    }

    protected static void writeTarget(IIOPOutputStream out, IOR ior, short disposition) {
        if (out.getGIOPMinor() < 2) {
            Profile.writeOctets(out, ior.getProfile().getObjectKeyObject().getBytes());
            return;
        }
        out.write_short(disposition);
        if (disposition == 0)
            Profile.writeOctets(out, ior.getProfile().getObjectKeyObject().getBytes());
        else if (disposition == 1) {
            out.write_ulong(0);
            Profile.writeOctets(out, ((Profile) ior.getProfile()).toBytes());
        } else {
            out.write_ulong(0);
            ior.write(out);
        }
    }

    /**
     * Reads a service context list and takes in the connection contexts: code sets, partner
     * version, stream format version and codebase.
     */
    protected static ServiceContext[] readContexts(IIOPInputStream in) {
        ServiceContext[] sc = new ServiceContext[in.read_ulong()];
        Connection conn = in.getConnection();
        for (int i = 0; i < sc.length; i++) {
            sc[i] = new com.ibm.rmi.ServiceContext(in.read_ulong(), Profile.readOctets(in));
            CDRInputStream e;
            switch (sc[i].getId()) {
            case 1: // CODE_SETS
                e = Profile.encapsulation(sc[i].getData());
                int c = e.read_ulong();
                conn.setCodeSets(c, e.read_ulong());
                break;
            case 6: // CodeBase
                com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(conn.getORB());
                ior.read(Profile.encapsulation(sc[i].getData()));
                ConnectionKey k = conn.getConnectionKey();
                // A headless CodeBase (client callbacks) is called back over this connection.
                conn.setCodeBaseRef(!ior.isHeadless() ? ior : ((com.ibm.CORBA.iiop.ClientDelegate) ((ObjectImpl)
                        conn.getORB().IORToObject(ior))._get_delegate()).getCallbackIOR(k.getHost(), k.getPort(), k));
                break;
            case 17: // stream format version
                conn.setStreamFormatVersion(Profile.encapsulation(sc[i].getData()).read_octet());
                break;
            case 1229081874: // partner version
                e = Profile.encapsulation(sc[i].getData());
                short ext = e.read_ushort();
                int v = e.read_ulong();
                conn.setPartnerVersion((short) (v >>> 16), (short) v, ext);
            }
        }
        return sc;
    }

    protected static void writeContexts(IIOPOutputStream out, ServiceContext[] sc) {
        out.write_ulong(sc == null ? 0 : sc.length);
        for (int i = 0; sc != null && i < sc.length; i++) {
            out.write_ulong(sc[i].getId());
            Profile.writeOctets(out, sc[i].getData());
        }
    }

    /** Reads a system exception body: repository id, minor code and completion status. */
    protected static SystemException readSystemException(IIOPInputStream in) {
        String id = in.read_string();
        int minorCode = in.read_ulong();
        CompletionStatus cs = CompletionStatus.from_int(in.read_ulong());
        try {
            String name = "org.omg.CORBA." + id.substring(id.lastIndexOf('/') + 1, id.lastIndexOf(':'));
            return (SystemException) Class.forName(name).getConstructor(new Class[] { String.class, int.class, CompletionStatus.class })
                    .newInstance(new Object[] { id, new Integer(minorCode), cs });
        } catch (Exception e) {
            return new UNKNOWN(id, minorCode, cs);
        }
    }
}
