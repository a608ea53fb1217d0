/*
 * Reads and writes the header of a GIOP Request in the layout of its minor version; readFields
 * leaves the stream at the arguments. Versions 1.0 and 1.1 put the service contexts first and
 * carry a boolean response flag, an object key and a requesting principal, with 1.1 adding three
 * reserved octets. Version 1.2 puts the contexts last, carries a flags octet and a target address,
 * and aligns the body to 8.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.Profile;

/**
 * A GIOP Request.
 */
public class RequestMessage extends Message {
    protected ServiceContext[] serviceContexts;
    protected boolean responseExpected;
    protected String operation;
    protected IOR target;

    public RequestMessage(byte major, byte minor) {
        super(major, minor);
        // Message type 0 is Request in GIOP.
        type = 0;
    }

    /** A request to send to the target, addressed in 1.2 with the disposition. */
    public RequestMessage(ServiceContext[] serviceContexts, int requestId, boolean responseExpected, IOR target,
            short disposition, String operation, byte major, byte minor) {
        this(major, minor);
        this.serviceContexts = serviceContexts;
        this.requestId = requestId;
        this.responseExpected = responseExpected;
        this.target = target;
        this.disposition = disposition;
        this.operation = operation;
    }

    public String getOperation() {
        return operation;
    }

    public boolean isResponseExpected() {
        return responseExpected;
    }

    public ServiceContext[] getServiceContexts() {
        return serviceContexts;
    }

    protected void readFields(IIOPInputStream in) {
        if (minor < 2) {
            serviceContexts = readContexts(in);
            requestId = in.read_ulong();
            responseExpected = in.read_boolean();
            if (minor == 1)
                in.read_octet_array(new byte[3], 0, 3);
            objectKey = new com.ibm.CORBA.iiop.ObjectKey(Profile.readOctets(in));
            operation = in.read_string();
            // The octets are read only to move past them.
            Profile.readOctets(in); // requesting principal
        } else {
            requestId = in.read_ulong();
            // Only bit 0 of the flags octet decides responseExpected.
            responseExpected = (in.read_octet() & 1) != 0;
            in.read_octet_array(new byte[3], 0, 3);
            readTarget(in);
            operation = in.read_string();
            serviceContexts = readContexts(in);
            // Aligns only when argument bytes remain, so a request with no arguments is not moved
            // past its end.
            if (in.available() > 0)
                in.align(8);
        }
    }

    protected void writeFields(IIOPOutputStream out) {
        if (minor < 2) {
            writeContexts(out, serviceContexts);
            out.write_ulong(requestId);
            out.write_boolean(responseExpected);
            if (minor == 1)
                out.write_octet_array(new byte[3], 0, 3);
            writeTarget(out, target, disposition);
            out.write_string(operation);
            // The requesting principal is written as a zero-length octet sequence.
            out.write_ulong(0);
        } else {
            out.write_ulong(requestId);
            // A request that expects a response sets both low flag bits (3) and a one-way request
            // sets 0. Reading takes bit 0 alone, so 3 reads back as expected.
            out.write_octet(responseExpected ? (byte) 3 : (byte) 0);
            out.write_octet_array(new byte[3], 0, 3);
            writeTarget(out, target, disposition);
            out.write_string(operation);
            writeContexts(out, serviceContexts);
            out.align(8);
        }
    }
}
