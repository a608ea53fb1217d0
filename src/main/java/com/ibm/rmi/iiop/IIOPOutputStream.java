package com.ibm.rmi.iiop;

import java.io.IOException;

/**
 * The output stream of a GIOP message sent on a connection.
 */
public class IIOPOutputStream extends CDROutputStream implements com.ibm.CORBA.iiop.IIOPOutputStream {
    protected Connection conn;
    protected Message message;
    protected byte major = 1;
    private OutCallDesc call;
    /** Where the body of the message (or of the current fragment) starts. */
    private int bodyStart;
    /** The fragments of a GIOP 1.1 message written so far. */
    private java.io.ByteArrayOutputStream held;

    public IIOPOutputStream(ORB orb, Connection conn) {
        this(orb, conn, (byte) 1, orb.getMaxGIOPMinor());
    }

    public IIOPOutputStream(ORB orb, Connection conn, byte major, byte minor) {
        super(orb, minor);
        this.conn = conn;
        this.major = major;
    }

    /** The connection's negotiated code set when there is one, else the ORB's. */
    protected int getCharCodeSet() {
        int cs = conn == null ? 0 : conn.getCharCodeSet();
        return cs != 0 ? cs : super.getCharCodeSet();
    }

    protected int getWCharCodeSet() {
        int cs = conn == null ? 0 : conn.getWCharCodeSet();
        return cs != 0 ? cs : super.getWCharCodeSet();
    }

    /**
     * Fills in the message size of the header, then writes the message. A GIOP 1.1 Fragment
     * has no request id: the fragments of a 1.1 message are held back and go out with the
     * last one in one write, so that no other message comes between them.
     */
    public void writeTo(java.io.OutputStream out) throws IOException {
        if (message != null) {
            int size = index - 12;
            buf[8] = (byte) (size >>> 24);
            buf[9] = (byte) (size >>> 16);
            buf[10] = (byte) (size >>> 8);
            buf[11] = (byte) size;
            if (message.minor == 1 && (buf[6] & 2) != 0 || held != null) {
                if (held == null)
                    held = new java.io.ByteArrayOutputStream();
                super.writeTo(held);
                if ((buf[6] & 2) != 0)
                    return;
                out.write(held.toByteArray());
                held = null;
                return;
            }
        }
        super.writeTo(out);
    }

    public Connection getConnection() {
        return conn;
    }

    public void setMessage(Message message) {
        this.message = message;
        bodyStart = index;
    }

    /** True for a GIOP 1.1/1.2 request or reply when the ORB has a FragmentSize. */
    private boolean fragmenting() {
        return message != null && message.minor >= 1 && (message.type <= 1 || message.type == 7) && orb.getFragmentSize() > 0;
    }

    /**
     * Before a write that would pass the fragment size, sends what is written up to a multiple
     * of 8 bytes as a fragment and carries on in a Fragment message.
     */
    protected void reserve(int n) {
        if (index + n > orb.getFragmentSize() && fragmenting()) {
            int split = ((index + alignOffset) & ~7) - alignOffset;
            if (split > bodyStart)
                sendFragment(split);
        }
        super.reserve(n);
    }

    private void sendFragment(int split) {
        byte[] rest = new byte[index - split];
        System.arraycopy(buf, split, rest, 0, rest.length);
        buf[6] |= 2; // more fragments follow
        index = split;
        int id = message.requestId;
        // 0: the first fragment of a request awaiting a reply, 3: a later one, 1: others
        int desc = call != null ? 3 : message.type == 0 && ((RequestMessage) message).isResponseExpected() ? 0 : 1;
        try {
            conn.sendFragment(this, id, desc, call != null);
        } catch (org.omg.CORBA.SystemException e) {
            throw e;
        } catch (Exception e) {
            throw new org.omg.CORBA.COMM_FAILURE(e.toString(), 1229124368, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
        Message f = new Message(major, (byte) giopMinor);
        f.type = 7;
        f.requestId = id;
        index = 0;
        message = null;
        f.write(this);
        sent += split - index;
        setMessage(f);
        // A 1.1 Fragment header has 12 bytes: the body goes on at the message's 8-byte alignment.
        alignOffset = giopMinor < 2 ? 4 : 0;
        System.arraycopy(rest, 0, buf, index, rest.length);
        index += rest.length;
    }

    /** Writes a long array in pieces that fit the fragments. */
    public void write_octet_array(byte[] value, int offset, int length) {
        while (length > 8 && index + length > orb.getFragmentSize() && fragmenting()) {
            int n = Math.max(orb.getFragmentSize() - index, 8);
            super.write_octet_array(value, offset, n);
            offset += n;
            length -= n;
        }
        super.write_octet_array(value, offset, length);
    }

    public Message getMessage() {
        return message;
    }

    /** Called after the message (or its last fragment) has been written. */
    public void lastFragSent() {
    }

    public void close() throws IOException {
    }

    public void setCall(OutCallDesc call) {
        this.call = call;
    }

    public OutCallDesc getCall() {
        return call;
    }
}
