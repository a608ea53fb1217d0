/*
 * Builds and runs a dynamic invocation. The caller fills an argument list and a result. Then
 * invoke or send_oneway runs call on the calling thread, while send_deferred runs it on a new
 * thread. call writes the in and inout arguments through the target's ObjectImpl request stream,
 * then reads the result and the out and inout arguments from the reply into the same Anys.
 * Exceptions are not thrown to the caller but stored in env. For a deferred call, deferred and
 * completed set the sent and done flags under this object's monitor, and get_response waits on
 * that monitor until done is true.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * A dynamic (DII) request.
 */
public class RequestImpl extends Request {
    protected ORB orb;
    protected org.omg.CORBA.Object target;
    protected String operation;
    protected NVList arguments;
    protected NamedValue result;
    protected ExceptionList exceptions;
    protected ContextList contexts;
    protected Context ctx;
    /**
     * Holds the exception of the latest call; call clears it first, so an earlier call's exception
     * does not carry over.
     */
    protected Environment env = new EnvironmentImpl();
    /**
     * sent is set by deferred and never cleared; done is reset there and set by completed, so
     * poll_response and get_response reflect the latest deferred call.
     */
    private boolean sent = false;
    private boolean done = false;

    public RequestImpl(ORB orb, org.omg.CORBA.Object target, Context ctx, String operation, NVList arguments,
            NamedValue result, ExceptionList exceptions, ContextList contexts) {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.operation = operation;
        // Null lists and a null result are replaced with empty ones, so later methods use them
        // without null checks; the default result has an empty name, a fresh Any and flags 0.
        this.arguments = arguments == null ? new NVListImpl(orb, 0) : arguments;
        this.result = result == null ? new NamedValueImpl(orb, "", orb.create_any(), 0) : result;
        this.exceptions = exceptions == null ? new ExceptionListImpl() : exceptions;
        this.contexts = contexts == null ? new ContextListImpl(orb) : contexts;
    }

    public org.omg.CORBA.Object target() {
        return target;
    }

    public String operation() {
        return operation;
    }

    public NVList arguments() {
        return arguments;
    }

    public NamedValue result() {
        return result;
    }

    public Environment env() {
        return env;
    }

    public ExceptionList exceptions() {
        return exceptions;
    }

    public ContextList contexts() {
        return contexts;
    }

    public Context ctx() {
        return ctx;
    }

    public void ctx(Context c) {
        ctx = c;
    }

    /**
     * Each add_ method appends an NVList entry with its direction flag and returns that entry's
     * Any for the caller to fill; call writes or reads entries by this flag, in list order.
     */
    public Any add_in_arg() {
        return arguments.add(org.omg.CORBA.ARG_IN.value).value();
    }

    public Any add_named_in_arg(String name) {
        return arguments.add_item(name, org.omg.CORBA.ARG_IN.value).value();
    }

    public Any add_inout_arg() {
        return arguments.add(org.omg.CORBA.ARG_INOUT.value).value();
    }

    public Any add_named_inout_arg(String name) {
        return arguments.add_item(name, org.omg.CORBA.ARG_INOUT.value).value();
    }

    public Any add_out_arg() {
        return arguments.add(org.omg.CORBA.ARG_OUT.value).value();
    }

    public Any add_named_out_arg(String name) {
        return arguments.add_item(name, org.omg.CORBA.ARG_OUT.value).value();
    }

    public void set_return_type(TypeCode tc) {
        // Sets the type of the result Any in place; call reads the reply's result with this type,
        // so it has to be set before the call runs.
        result.value().type(tc);
    }

    public Any return_value() {
        return result.value();
    }

    public void invoke() {
        call(true);
    }

    public void send_oneway() {
        call(false);
    }

    /** Starts the call on its own thread; get_response waits for it. */
    public void send_deferred() {
        new Thread(new AsynchInvoke(orb, this, false)).start();
    }

    public synchronized boolean poll_response() {
        return done;
    }

    public synchronized void get_response() {
        // Fails at once when no deferred call was started, instead of waiting on a flag that
        // nothing has armed.
        if (!sent)
            throw new BAD_INV_ORDER("No deferred request was sent", 1229124610, CompletionStatus.COMPLETED_NO);
        // Waits in a loop rather than once, because wait can return before completed has run; an
        // interrupt only restarts the wait.
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /** A deferred call of this request begins (AsynchInvoke). */
    synchronized void deferred() {
        sent = true;
        done = false;
    }

    /** The deferred call has ended. */
    synchronized void completed() {
        done = true;
        // Wakes every thread blocked in get_response.
        notifyAll();
    }

    /**
     * Sends the in and inout arguments, then reads the result and the out and inout arguments;
     * exceptions go to env().
     */
    void call(boolean response) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "call:170", operation);
        // Clears the previous exception so env reflects only this call.
        env.clear();
        ObjectImpl t = (ObjectImpl) target;
        InputStream in = null;
        try {
            // A RemarshalException from _request or _invoke restarts the loop: a new request
            // stream is opened and every in and inout argument is written again.
            while (true) {
                try {
                    OutputStream out = t._request(operation, response);
                    // Arguments go out in list order, skipping out-only entries, so their order
                    // has to match the operation's declared parameters.
                    for (int i = 0; i < arguments.count(); i++)
                        if (arguments.item(i).flags() != ARG_OUT.value)
                            arguments.item(i).value().write_value(out);
                    in = t._invoke(out);
                    break;
                } catch (RemarshalException e) {
                }
            }
            // A oneway call reads nothing back.
            if (response) {
                Any r = result.value();
                int kind = r.type().kind().value();
                // A void or null result type has no bytes in the reply, so reading is skipped; the
                // result precedes the out and inout values, which follow in list order.
                if (kind != TCKind._tk_void && kind != TCKind._tk_null)
                    r.read_value(in, r.type());
                for (int i = 0; i < arguments.count(); i++)
                    if (arguments.item(i).flags() != ARG_IN.value) {
                        Any a = arguments.item(i).value();
                        a.read_value(in, a.type());
                    }
            }
        } catch (ApplicationException e) {
            // A user exception in the reply becomes an UnknownUserException or UNKNOWN through
            // userException.
            env.exception(userException(e));
        } catch (SystemException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "call:199", e);
            env.exception(e);
        } catch (UserException e) {
            env.exception(e);
        } finally {
            // Releases the reply stream on every path, including after an exception.
            t._releaseReply(in);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "call:206", env.exception());
    }

    /** The user exception of the reply in an UnknownUserException if exceptions() names it, else UNKNOWN. */
    private Exception userException(ApplicationException e) {
        try {
            // Example: if exceptions lists a TypeCode whose id equals the reply's id, the
            // exception body is read from the reply by that TypeCode into a new Any and wrapped;
            // the first matching entry wins.
            for (int i = 0; i < exceptions.count(); i++) {
                TypeCode tc = exceptions.item(i);
                if (tc.id().equals(e.getId())) {
                    Any a = orb.create_any();
                    a.read_value(e.getInputStream(), tc);
                    return new UnknownUserException(a);
                }
            }
        } catch (UserException u) {
            // A UserException raised while searching the list or reading a TypeCode's id is
            // returned in place of the result.
            return u;
        }
        // An id that is not in exceptions becomes UNKNOWN, whose message carries the id.
        return new UNKNOWN("Unexpected user exception " + e.getId(), 1229127302, CompletionStatus.COMPLETED_MAYBE);
    }
}
