package com.ibm.CORBA.iiop;

/**
 * An outgoing request, as the client delegate builds it.
 */
public interface ClientRequest {
}
