/*
 * Serves as the portable Delegate of an object reference whose object has been disconnected. The
 * Java stub methods forward to their delegate, so every call on such a reference ends in one of
 * these methods. The `is_local` method also answers without throwing.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.Delegate;

/**
 * The delegate of a disconnected object: _non_existent answers true, every other operation throws
 * OBJECT_NOT_EXIST.
 */
public class DisconnectedDelegate extends Delegate {
    /**
     * Builds a new exception for each throw, so each one carries its own stack trace. COMPLETED_NO
     * tells the caller that the operation did not run.
     */
    private static OBJECT_NOT_EXIST gone() {
        return new OBJECT_NOT_EXIST("Object has been disconnected", 1229126659, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        throw gone();
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        throw gone();
    }

    /**
     * Even release throws, so cleanup code that releases references must expect OBJECT_NOT_EXIST
     * from a disconnected one.
     */
    public void release(org.omg.CORBA.Object self) {
        throw gone();
    }

    public boolean is_a(org.omg.CORBA.Object self, String id) {
        throw gone();
    }

    /**
     * Answers instead of throwing, so a caller probing with `_non_existent` learns the object is
     * gone without catching an exception.
     */
    public boolean non_existent(org.omg.CORBA.Object self) {
        return true;
    }

    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
        throw gone();
    }

    public int hash(org.omg.CORBA.Object self, int max) {
        throw gone();
    }

    public Request request(org.omg.CORBA.Object self, String op) {
        throw gone();
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String op, NVList args, NamedValue result) {
        throw gone();
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String op, NVList args, NamedValue result,
            ExceptionList exclist, ContextList ctxlist) {
        throw gone();
    }

    public org.omg.CORBA.portable.OutputStream request(org.omg.CORBA.Object self, String op, boolean responseExpected) {
        throw gone();
    }

    /**
     * Returning false sends stub calls down the remote path, where request throws
     * OBJECT_NOT_EXIST.
     */
    public boolean is_local(org.omg.CORBA.Object self) {
        return false;
    }
}
