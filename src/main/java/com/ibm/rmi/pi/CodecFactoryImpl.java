package com.ibm.rmi.pi;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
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
        throw new NO_IMPLEMENT("create_codec not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/IOP/CodecFactory:1.0" };
    }
}
