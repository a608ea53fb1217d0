package com.ibm.rmi.corba;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.TypeCode;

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
    protected Environment env = new EnvironmentImpl();

    public RequestImpl(ORB orb, org.omg.CORBA.Object target, Context ctx, String operation, NVList arguments,
            NamedValue result, ExceptionList exceptions, ContextList contexts) {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.operation = operation;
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
        result.value().type(tc);
    }

    public Any return_value() {
        return result.value();
    }

    public void invoke() {
        throw new NO_IMPLEMENT("invoke not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public void send_oneway() {
        throw new NO_IMPLEMENT("send_oneway not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public void send_deferred() {
        throw new NO_IMPLEMENT("send_deferred not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public boolean poll_response() {
        throw new NO_IMPLEMENT("poll_response not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public void get_response() {
        throw new NO_IMPLEMENT("get_response not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }
}
