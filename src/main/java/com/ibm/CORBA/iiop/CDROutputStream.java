package com.ibm.CORBA.iiop;

/**
 * A CDR output stream.
 */
public abstract class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream {
    /** Writes the byte-order octet that starts an encapsulation. */
    public abstract void putEndian();

    public abstract byte[] toByteArray();

    /** Gives the buffer back to the ORB's pool. */
    public abstract void releaseBuffer();

    public abstract void writeTo(java.io.OutputStream out) throws java.io.IOException;
}
