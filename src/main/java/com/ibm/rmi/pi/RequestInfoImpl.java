/*
 * Holds the state that a request's interception shares: reply status, forward target, exception,
 * slots, and two service context tables keyed by context id. setOutcome turns whatever ended the
 * call into a reply status. getOutcome and raise turn that status back into an exception the
 * caller can throw. reply_status, forward_reference and exceptionAny refuse with BAD_INV_ORDER
 * until the matching outcome exists. Static helpers convert between arrays of GIOP service
 * contexts and the IOP tables. A subclass must size slots and drives done.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.util.Utility;

import java.util.Enumeration;
import java.util.Hashtable;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.RequestInfo;

/**
 * What the client and server request infos share: the request, its outcome, its service
 * contexts and its slots (the request scope). done counts the interceptors whose starting point
 * completed: those, in reverse order, get an ending point.
 */
abstract class RequestInfoImpl extends LocalObject implements RequestInfo {
    /**
     * These are the PortableInterceptor reply status values, and replyStatus holds them directly.
     */
    static final short SUCCESSFUL = 0, SYSTEM_EXCEPTION = 1, USER_EXCEPTION = 2, LOCATION_FORWARD = 3,
            TRANSPORT_RETRY = 4;

    final com.ibm.rmi.corba.ORB orb;
    final CurrentImpl current;
    final int requestId;
    final String operation;
    final boolean responseExpected;
    /**
     * -1 means there is no outcome yet, and reply_status throws until setOutcome has run.
     */
    short replyStatus = -1;
    /**
     * Set for a system exception; exceptionAny uses its presence to choose the system exception
     * layout.
     */
    SystemException exception;
    String exceptionId;
    org.omg.CORBA.Object forward;
    /**
     * Left null here; a subclass must size it before get_slot or set_slot is used.
     */
    Any[] slots;
    final Hashtable requestContexts = new Hashtable();
    final Hashtable replyContexts = new Hashtable();
    int done = 0;

    RequestInfoImpl(com.ibm.rmi.corba.ORB orb, int requestId, String operation, boolean responseExpected) {
        this.orb = orb;
        // PICurrent comes from the interceptor manager, which has it only once initComplete has
        // run; before that, current is null.
        this.current = ((InterceptorManager) orb.getInterceptorManager()).getCurrent();
        this.requestId = requestId;
        this.operation = operation;
        this.responseExpected = responseExpected;
    }

    /**
     * Records how the request ended: null for a reply, a ForwardRequest, an ApplicationException
     * (a user exception) or a system exception; any other throwable counts as UNKNOWN.
     */
    public void setOutcome(Throwable t) {
        if (ORBRas.isTrcLogging && t != null)
            ORBRas.orbTrcLogger.trace(8208L, this, "setOutcome:63", operation, t.toString());
        // Each call overwrites the status, so the last interceptor to throw decides the outcome.
        if (t == null) {
            replyStatus = SUCCESSFUL;
        } else if (t instanceof ForwardRequest) {
            replyStatus = LOCATION_FORWARD;
            forward = ((ForwardRequest) t).forward;
        } else if (t instanceof ApplicationException) {
            replyStatus = USER_EXCEPTION;
            exceptionId = ((ApplicationException) t).getId();
        } else {
            replyStatus = SYSTEM_EXCEPTION;
            // For example, a NullPointerException becomes UNKNOWN with COMPLETED_MAYBE, while a
            // CORBA system exception is kept as it is.
            exception = t instanceof SystemException ? (SystemException) t
                    : new UNKNOWN(t.toString(), 1229127299, CompletionStatus.COMPLETED_MAYBE);
            String name = exception.getClass().getName();
            // The id is built from the simple class name; for example, org.omg.CORBA.TRANSIENT
            // gives IDL:omg.org/CORBA/TRANSIENT:1.0.
            exceptionId = "IDL:omg.org/CORBA/" + name.substring(name.lastIndexOf('.') + 1) + ":1.0";
        }
    }

    /** The outcome the interception points left when it is a forward or a system exception, else null. */
    public Exception getOutcome() {
        if (replyStatus == LOCATION_FORWARD)
            return new ForwardRequest(forward);
        // A normal reply or a user exception gives null, so the caller keeps its own result.
        return replyStatus == SYSTEM_EXCEPTION ? exception : null;
    }

    /** Throws that outcome, if any. */
    public void raise() throws ForwardRequest {
        Exception e = getOutcome();
        // Only forwards and system exceptions are thrown, and SystemException is unchecked, so
        // ForwardRequest is the only exception declared.
        if (e instanceof ForwardRequest)
            throw (ForwardRequest) e;
        if (e != null)
            throw (SystemException) e;
    }

    public short getReplyStatus() {
        return replyStatus;
    }

    public org.omg.CORBA.Object getForward() {
        return forward;
    }

    /** The exception as an Any of an exception TypeCode; a user exception holds its id only. */
    Any exceptionAny() {
        // exceptionId is null before setOutcome and after a reply or a forward, so those
        // interception points get BAD_INV_ORDER.
        if (exceptionId == null)
            throw invalid();
        OutputStream os = orb.create_output_stream();
        StructMember[] members = new StructMember[0];
        if (exception != null) {
            Utility.writeSystemException(exception, os);
            // The TypeCode built here gives the exception two members: minor as a ulong and
            // completed as the CompletionStatus enum.
            TypeCode status = orb.create_enum_tc("IDL:omg.org/CORBA/CompletionStatus:1.0", "CompletionStatus",
                    new String[] { "COMPLETED_YES", "COMPLETED_NO", "COMPLETED_MAYBE" });
            members = new StructMember[] { new StructMember("minor", orb.get_primitive_tc(TCKind.tk_ulong), null),
                    new StructMember("completed", status, null) };
        } else {
            // For a user exception only the repository id is written and the TypeCode has no
            // members, so the Any carries the id but no fields.
            os.write_string(exceptionId);
        }
        Any a = orb.create_any();
        // read_value reads the stream as the TypeCode describes, so the members listed must match
        // what was written above.
        a.read_value(os.create_input_stream(), orb.create_exception_tc(exceptionId, "", members));
        return a;
    }

    static BAD_INV_ORDER invalid() {
        return new BAD_INV_ORDER("Not available at this interception point", 1330446350, CompletionStatus.COMPLETED_NO);
    }

    static NO_RESOURCES unavailable() {
        return new NO_RESOURCES("Not available through the portable stubs", 1330446337, CompletionStatus.COMPLETED_NO);
    }

    static ServiceContext context(Hashtable t, int id) {
        // Keys are boxed context ids, so lookups and adds must box the id in the same way.
        ServiceContext sc = (ServiceContext) t.get(new Integer(id));
        if (sc == null)
            throw new BAD_PARAM("No service context " + id, 1330446362, CompletionStatus.COMPLETED_NO);
        return sc;
    }

    /**
     * With replace false an existing id is an error; with replace true the new context overwrites
     * the old one.
     */
    static void addContext(Hashtable t, ServiceContext sc, boolean replace) {
        Integer key = new Integer(sc.context_id);
        if (!replace && t.containsKey(key))
            throw new BAD_INV_ORDER("Service context " + sc.context_id + " exists", 1330446351, CompletionStatus.COMPLETED_NO);
        t.put(key, sc);
    }

    /** Puts the GIOP service contexts into a table of IOP ones. */
    static void putAll(Hashtable t, com.ibm.CORBA.iiop.ServiceContext[] scs) {
        // A null array adds nothing, and a repeated id keeps the later context.
        for (int i = 0; scs != null && i < scs.length; i++)
            t.put(new Integer(scs[i].getId()), new ServiceContext(scs[i].getId(), scs[i].getData()));
    }

    /** The GIOP service contexts, then the table's (null when both are empty, as given). */
    static com.ibm.CORBA.iiop.ServiceContext[] concat(com.ibm.CORBA.iiop.ServiceContext[] first, Hashtable t) {
        // An empty table returns first itself, which may be null.
        if (t.isEmpty())
            return first;
        int n = first == null ? 0 : first.length;
        com.ibm.CORBA.iiop.ServiceContext[] scs = new com.ibm.CORBA.iiop.ServiceContext[n + t.size()];
        if (n > 0)
            System.arraycopy(first, 0, scs, 0, n);
        Enumeration e = t.elements();
        // Table entries follow the copied array in the Hashtable's enumeration order, not in the
        // order they were added. For example, two given contexts plus three added ones give five,
        // with the added ones at indexes 2 to 4. An id present in both appears twice.
        for (int i = n; i < scs.length; i++) {
            ServiceContext sc = (ServiceContext) e.nextElement();
            scs[i] = new com.ibm.rmi.ServiceContext(sc.context_id, sc.context_data);
        }
        return scs;
    }

    public int request_id() {
        return requestId;
    }

    public String operation() {
        return operation;
    }

    public Parameter[] arguments() {
        throw unavailable();
    }

    public TypeCode[] exceptions() {
        throw unavailable();
    }

    public String[] contexts() {
        throw unavailable();
    }

    public String[] operation_context() {
        throw unavailable();
    }

    public Any result() {
        throw unavailable();
    }

    public boolean response_expected() {
        return responseExpected;
    }

    /** SYNC_WITH_TARGET for a two-way request, SYNC_WITH_TRANSPORT for a oneway. */
    public short sync_scope() {
        return responseExpected ? (short) 3 : (short) 1;
    }

    public short reply_status() {
        if (replyStatus < 0)
            throw invalid();
        return replyStatus;
    }

    public org.omg.CORBA.Object forward_reference() {
        // Any status other than LOCATION_FORWARD, including no outcome yet, is refused.
        if (replyStatus != LOCATION_FORWARD)
            throw invalid();
        return forward;
    }

    public Any get_slot(int id) throws InvalidSlot {
        // Ids must lie below the number of slots; for example, with two slots, ids 0 and 1 are
        // accepted and 2 throws InvalidSlot.
        if (id < 0 || id >= slots.length)
            throw new InvalidSlot();
        // A slot that was never set reads as a new empty Any rather than null.
        return slots[id] == null ? orb.create_any() : slots[id];
    }

    public ServiceContext get_request_service_context(int id) {
        return context(requestContexts, id);
    }

    public ServiceContext get_reply_service_context(int id) {
        return context(replyContexts, id);
    }
}
