/*
 * Turns Anys into CDR encapsulations and back for one GIOP minor version. encode writes the type
 * code and the value, while encode_value writes the value alone. decode reads both back, and
 * decode_value needs the caller's type code. Runtime failures while writing or reading are logged
 * and rethrown as the matching Codec exception.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TypeCode;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;

/**
 * A Codec for the CDR encapsulation of one GIOP minor version: an endian octet, then the value.
 */
public class CodecImpl extends LocalObject implements Codec {
    private final com.ibm.rmi.iiop.ORB orb;
    private final int minor;

    CodecImpl(com.ibm.rmi.iiop.ORB orb, int minor) {
        this.orb = orb;
        this.minor = minor;
    }

    private byte[] encode(Any data, boolean withType) throws InvalidTypeForEncoding {
        CDROutputStream os = new CDROutputStream(orb, minor);
        try {
            // The endian octet goes first so the reader learns the byte order.
            os.putEndian();
            if (withType)
                os.write_any(data);
            else
                data.write_value(os);
            return os.toByteArray();
        } catch (RuntimeException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "encode:38", e);
            throw new InvalidTypeForEncoding(e.toString());
        } finally {
            // The buffer is released on every path, after toByteArray has already given the
            // result.
            os.releaseBuffer();
        }
    }

    /** The stream after the endian octet; FormatMismatch when there is none or it is not 0 or 1. */
    private CDRInputStream input(byte[] data) throws FormatMismatch {
        // Masking off the low bit leaves zero only for 0 or 1; for example, 2 gives 2 and is
        // refused.
        if (data == null || data.length == 0 || (data[0] & 0xfe) != 0)
            throw new FormatMismatch("not a CDR encapsulation");
        CDRInputStream in = new CDRInputStream(orb, data, 0, data.length, false, minor);
        // Consumes the flag octet so reading starts at the value.
        in.consumeEndian();
        return in;
    }

    public byte[] encode(Any data) throws InvalidTypeForEncoding {
        return encode(data, true);
    }

    public Any decode(byte[] data) throws FormatMismatch {
        CDRInputStream in = input(data);
        try {
            return in.read_any();
        } catch (RuntimeException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "decode:64", e);
            // Any failure while reading, including a bad type code in the data, is reported as
            // FormatMismatch.
            throw new FormatMismatch(e.toString());
        }
    }

    public byte[] encode_value(Any data) throws InvalidTypeForEncoding {
        return encode(data, false);
    }

    /** TypeMismatch when the octets cannot be read as a value of the type. */
    public Any decode_value(byte[] data, TypeCode tc) throws FormatMismatch, TypeMismatch {
        CDRInputStream in = input(data);
        try {
            Any any = orb.create_any();
            any.read_value(in, tc);
            return any;
        } catch (RuntimeException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "decode_value:81", e);
            // Here read failures are put down to the given type code, so they become TypeMismatch.
            // A bad endian octet still raises FormatMismatch from input.
            throw new TypeMismatch(e.toString());
        }
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/IOP/Codec:1.0" };
    }
}
