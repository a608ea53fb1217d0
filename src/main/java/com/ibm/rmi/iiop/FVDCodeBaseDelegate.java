package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * The partner's SendingContext::CodeBase, reached through the IOR its codebase service context
 * gave; the API's CodeBase stub marshals the calls.
 */
public class FVDCodeBaseDelegate extends org.omg.SendingContext._CodeBaseStub {
    /** BAD_PARAM when the partner gave no CodeBase (a null IOR). */
    public static FVDCodeBaseDelegate createFVDCodeBaseDelegate(ORB orb, IOR ior) {
        FVDCodeBaseDelegate cb = new FVDCodeBaseDelegate();
        cb._set_delegate(((ObjectImpl) orb.IORToObject(ior))._get_delegate());
        return cb;
    }
}
