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
