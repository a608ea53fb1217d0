/*
 * Makes Codecs for CDR encapsulations of versions 1.0 to 1.2 only; any other format or version
 * raises UnknownEncoding. The accepted minor version becomes the GIOP minor of the codec's
 * streams.
 */
package com.ibm.rmi.pi;

import org.omg.CORBA.LocalObject;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;

/**
 * The IOP::CodecFactory registered as "CodecFactory".
 */
public class CodecFactoryImpl extends LocalObject implements CodecFactory {
    private final com.ibm.rmi.corba.ORB orb;

    public CodecFactoryImpl(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    public Codec create_codec(Encoding enc) throws UnknownEncoding {
        if (enc.format != ENCODING_CDR_ENCAPS.value || enc.major_version != 1 || enc.minor_version < 0 || enc.minor_version > 2)
            throw new UnknownEncoding();
        // The ORB given to the constructor must be the iiop ORB, or this cast fails.
        return new CodecImpl((com.ibm.rmi.iiop.ORB) orb, enc.minor_version);
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/IOP/CodecFactory:1.0" };
    }
}
