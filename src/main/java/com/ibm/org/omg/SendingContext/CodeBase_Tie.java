/*
 * Dispatches incoming SendingContext::CodeBase requests, by operation name, to a
 * CodeBaseOperations delegate. _invoke reads each operation's arguments from the request stream
 * with the matching IDL helper and calls the delegate. It then creates the reply from the
 * ResponseHandler and writes the result with the helper for that return type. An unknown operation
 * name raises BAD_OPERATION before any reply is created.
 */
package com.ibm.org.omg.SendingContext;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.RepositoryHelper;
import org.omg.CORBA.RepositoryIdHelper;
import org.omg.CORBA.RepositoryIdSeqHelper;
import org.omg.CORBA.ValueDefPackage.FullValueDescriptionHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.SendingContext.CodeBaseOperations;
import org.omg.SendingContext.CodeBasePackage.URLHelper;
import org.omg.SendingContext.CodeBasePackage.URLSeqHelper;
import org.omg.SendingContext.CodeBasePackage.ValueDescSeqHelper;

/**
 * The tie that serves the SendingContext::CodeBase operations of a CodeBaseOperations.
 */
public class CodeBase_Tie extends ObjectImpl implements InvokeHandler {
    private final CodeBaseOperations target;

    /**
     * CodeBase comes first, then the RunTime interface it derives from, so the object can be
     * narrowed to either; _ids reports them in this order.
     */
    private static final String[] ids = { "IDL:omg.org/SendingContext/CodeBase:1.0",
        "IDL:omg.org/SendingContext/RunTime:1.0" };

    public CodeBase_Tie(CodeBaseOperations target) {
        this.target = target;
    }

    public String[] _ids() {
        // A clone is returned so that a caller who changes the array cannot alter the ids that
        // later callers see.
        return (String[]) ids.clone();
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler rh) {
        OutputStream out;
        if (method.equals("get_ir")) {
            org.omg.CORBA.Repository r = target.get_ir();
            RepositoryHelper.write(out = rh.createReply(), r);
        } else if (method.equals("implementation") || method.equals("implementationx")) {
            String id = RepositoryIdHelper.read(in);
            // Both names take one repository id and return one URL. They share the read and the
            // write and differ only in which delegate method runs.
            String url = method.equals("implementation") ? target.implementation(id) : target.implementationx(id);
            URLHelper.write(out = rh.createReply(), url);
        } else if (method.equals("implementations")) {
            String[] urls = target.implementations(RepositoryIdSeqHelper.read(in));
            URLSeqHelper.write(out = rh.createReply(), urls);
        } else if (method.equals("meta")) {
            org.omg.CORBA.ValueDefPackage.FullValueDescription fvd = target.meta(RepositoryIdHelper.read(in));
            FullValueDescriptionHelper.write(out = rh.createReply(), fvd);
        } else if (method.equals("metas")) {
            org.omg.CORBA.ValueDefPackage.FullValueDescription[] fvds = target.metas(RepositoryIdSeqHelper.read(in));
            ValueDescSeqHelper.write(out = rh.createReply(), fvds);
        } else if (method.equals("bases")) {
            String[] bases = target.bases(RepositoryIdHelper.read(in));
            RepositoryIdSeqHelper.write(out = rh.createReply(), bases);
        } else {
            // COMPLETED_NO reports that the delegate was never called, and no reply stream has
            // been created at this point.
            throw new BAD_OPERATION(method, 0, CompletionStatus.COMPLETED_NO);
        }
        return out;
    }
}
