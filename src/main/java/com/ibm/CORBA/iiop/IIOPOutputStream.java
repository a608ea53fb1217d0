package com.ibm.CORBA.iiop;

/**
 * An output stream that carries a GIOP message over a connection.
 */
public interface IIOPOutputStream {
}
