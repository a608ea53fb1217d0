/*
 * Carries a LocateRequest, type 3. The sender encodes the target from its IOR with writeTarget,
 * and a receiver decodes it into objectKey.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;

/**
 * A GIOP LocateRequest.
 */
public class LocateRequestMessage extends Message {
    protected IOR ior;

    public LocateRequestMessage(int requestId, IOR ior, byte major, byte minor, short addressingDisposition) {
        super(major, minor);
        type = 3;
        this.requestId = requestId;
        this.ior = ior;
        this.disposition = addressingDisposition;
    }

    protected void readFields(IIOPInputStream in) {
        requestId = in.read_ulong();
        // Before GIOP 1.2 the target is a bare object key octet sequence. From 1.2 on, it is a
        // target address led by a disposition.
        if (minor < 2)
            objectKey = new com.ibm.CORBA.iiop.ObjectKey(com.ibm.rmi.Profile.readOctets(in));
        else
            readTarget(in);
    }

    protected void writeFields(IIOPOutputStream out) {
        out.write_ulong(requestId);
        writeTarget(out, ior, disposition);
    }
}
