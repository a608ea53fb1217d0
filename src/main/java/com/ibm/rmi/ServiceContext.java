/*
 * Pairs a service context id with its encapsulated bytes, storing and returning the same array it
 * was given; toString shows only the byte count.
 */
package com.ibm.rmi;

/**
 * A GIOP service context: its id and encapsulated data.
 */
public class ServiceContext implements com.ibm.CORBA.iiop.ServiceContext {
    private final int id;
    private final byte[] data;

    public ServiceContext(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public byte[] getData() {
        return data;
    }

    public String toString() {
        return "ServiceContext[id=" + id + ", " + data.length + " bytes]";
    }
}
