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

    /** Fills in the message size of the header, then writes the message. */
    public void writeTo(java.io.OutputStream out) throws IOException {
        if (message != null) {
            int size = index - 12;
            buf[8] = (byte) (size >>> 24);
            buf[9] = (byte) (size >>> 16);
            buf[10] = (byte) (size >>> 8);
            buf[11] = (byte) size;
        }
        super.writeTo(out);
    }

    public Connection getConnection() {
        return conn;
    }

    public void setMessage(Message message) {
        this.message = message;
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
