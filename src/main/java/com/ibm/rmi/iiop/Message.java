package com.ibm.rmi.iiop;

/**
 * A GIOP message: the 12-byte header (magic, version, flags, type, size) and what each type
 * adds to it.
 */
public class Message {
    protected byte major;
    protected byte minor;
    protected byte flags = 0;
    protected int type;
    /** The size of the body, after the header. */
    protected int size = 0;
    protected int requestId = 0;

    public Message(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }

    /** Parses the header at offset and makes the message of its type. */
    public static Message createMessage(byte[] buf, int offset) {
        throw new org.omg.CORBA.NO_IMPLEMENT("createMessage not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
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

    /** Reads the rest of a fragmented message: the fragments that follow. */
    public void read(IIOPInputStream in) {
        throw new org.omg.CORBA.NO_IMPLEMENT("read not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    /** Writes the header and the type's fields. */
    public void write(IIOPOutputStream out) {
        throw new org.omg.CORBA.NO_IMPLEMENT("write not implemented", 1229125920, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }
}
