package com.ibm.CORBA.iiop;

/**
 * The reply to a ClientRequest.
 */
public interface ClientResponse {
}
