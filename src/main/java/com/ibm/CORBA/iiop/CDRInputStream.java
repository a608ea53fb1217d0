package com.ibm.CORBA.iiop;

/**
 * A CDR input stream.
 */
public abstract class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream {
}
