package com.ibm.rmi.iiop;

/**
 * The input stream of a GIOP message received on a connection; buf holds the whole message from
 * offset on, header included.
 */
public class IIOPInputStream extends CDRInputStream {
    protected Connection conn;
    protected Message message;

    public IIOPInputStream(Connection conn, byte[] buf, Message message, int offset) {
        super(conn.getORB(), buf, offset, message.getSize(), message.isLittleEndian(), message.getGIOPMinor());
        this.conn = conn;
        this.message = message;
        this.index = offset + 12;
        message.readFields(this);
        if (message.minor == 1 && message.type == 7 && fragmented.get() != null)
            message.requestId = ((Integer) fragmented.get()).intValue();
        else if (message.minor == 1 && message.isFragmentToFollow())
            fragmented.set(new Integer(message.requestId));
    }

    /**
     * GIOP 1.1 Fragments carry no request id: they continue the last message with more to
     * follow read on this connection's reader thread.
     */
    private static final ThreadLocal fragmented = new ThreadLocal();

    /** The connection's negotiated code set when there is one, else the ORB's. */
    protected int getCharCodeSet() {
        int cs = conn.getCharCodeSet();
        return cs != 0 ? cs : super.getCharCodeSet();
    }

    protected int getWCharCodeSet() {
        int cs = conn.getWCharCodeSet();
        return cs != 0 ? cs : super.getWCharCodeSet();
    }

    public Message getMessage() {
        return message;
    }

    public Connection getConnection() {
        return conn;
    }

    public boolean isFirstFragment() {
        return message.getType() != 7;
    }

    /** Traces the message's bytes. */
    public void logCommTrace() {
        if (com.ibm.CORBA.ras.ORBRas.isTrcLogging)
            com.ibm.CORBA.ras.ORBRas.orbTrcLogger.trace(4112L, this, "logCommTrace:54",
                    message.getTypeName() + " " + com.ibm.rmi.util.Utility.toHex(buf, base, end - base));
    }
}
