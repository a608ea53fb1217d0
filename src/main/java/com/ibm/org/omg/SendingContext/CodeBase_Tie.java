package com.ibm.org.omg.SendingContext;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.SendingContext.CodeBaseOperations;

/**
 * The tie that serves the SendingContext::CodeBase operations of a CodeBaseOperations.
 */
public class CodeBase_Tie extends ObjectImpl implements InvokeHandler {
    private final CodeBaseOperations target;

    private static final String[] ids = { "IDL:omg.org/SendingContext/CodeBase:1.0",
        "IDL:omg.org/SendingContext/RunTime:1.0" };

    public CodeBase_Tie(CodeBaseOperations target) {
        this.target = target;
    }

    public String[] _ids() {
        return (String[]) ids.clone();
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler rh) {
        throw new NO_IMPLEMENT("_invoke not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }
}
