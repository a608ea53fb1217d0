/*
 * Marks a MessageError, type 6, which adds no fields after the header.
 */
package com.ibm.rmi.iiop;

/**
 * A GIOP MessageError.
 */
public class MessageErrorMessage extends Message {
    public MessageErrorMessage(byte major, byte minor) {
        super(major, minor);
        type = 6;
    }
}
