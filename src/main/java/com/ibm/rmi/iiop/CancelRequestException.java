package com.ibm.rmi.iiop;

/**
 * Thrown to the thread reading a fragmented request when a CancelRequest for it arrives.
 */
public class CancelRequestException extends RuntimeException {
    public CancelRequestException() {
        super();
    }
}
