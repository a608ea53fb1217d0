/*
 * Carries out the client side of an object reference. request opens a connection to locatedIOR,
 * optionally confirming the target with a LocateRequest, and returns a request stream with
 * interceptor info attached. invoke sends that stream and turns the reply status into a returned
 * stream, an ApplicationException, a thrown system exception or a RemarshalException. A
 * RemarshalException tells the caller to start over with request, which then uses the updated
 * locatedIOR; location forwards, interceptor forwards, addressing-mode changes and retries all
 * work this way. Retry counts live in one per-thread counter shared by request and invoke.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.IIOPInputStream;
import com.ibm.rmi.iiop.ReplyMessage;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * The delegate of an object reference: sends its requests over IIOP to the object of its IOR,
 * or to where a location forward has sent it (locatedIOR).
 */
public class ClientDelegate extends Delegate implements com.ibm.CORBA.iiop.ClientSubcontract {
    protected ORB orb;

    /** The IOR the reference was made from. */
    protected IOR ior;

    /** Where requests go: the IOR, or the one a location forward gave. */
    protected IOR locatedIOR;

    /** Set once a LocateRequest (com.ibm.CORBA.enableLocateRequest) has found the object. */
    private boolean located;

    /**
     * Has to be set before any request, since request, invoke and retry read connections and
     * settings from this ORB.
     */
    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        return orb;
    }

    public IOR marshal() {
        return ior;
    }

    /**
     * Points locatedIOR back at the new IOR, so requests start at the object itself again.
     */
    public void unmarshal(IOR ior) {
        this.ior = ior;
        this.locatedIOR = ior;
    }

    /** True when the IOR's type id or the stub's repository ids name the type. */
    public boolean is_a_byRepid(org.omg.CORBA.Object self, String repositoryId) {
        // A local check that needs exact string equality; a reference with no IOR goes straight to
        // the stub's ids.
        if (ior != null && repositoryId.equals(ior.getTypeId()))
            return true;
        if (self instanceof org.omg.CORBA.portable.ObjectImpl) {
            String[] ids = ((org.omg.CORBA.portable.ObjectImpl) self)._ids();
            for (int i = 0; i < ids.length; i++)
                if (ids[i].equals(repositoryId))
                    return true;
        }
        return false;
    }

    /** Asks the server. */
    public boolean is_a_byServer(org.omg.CORBA.Object self, String repositoryId) {
        // The repository id is written as the one string argument, and the reply body is a single
        // boolean.
        return special(self, "_is_a", repositoryId).read_boolean();
    }

    public boolean is_a(org.omg.CORBA.Object self, String repositoryId) {
        // The local check short-circuits, so a match costs no round trip, while a local miss
        // always asks the server once.
        return is_a_byRepid(self, repositoryId) || is_a_byServer(self, repositoryId);
    }

    /** Asks the server; an object it does not know does not exist. */
    public boolean non_existent(org.omg.CORBA.Object self) {
        // Only OBJECT_NOT_EXIST is turned into true; any other system exception reaches the
        // caller.
        try {
            return special(self, "_non_existent", null).read_boolean();
        } catch (OBJECT_NOT_EXIST e) {
            return true;
        }
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        return special(self, "_interface", null).read_Object();
    }

    /** Sends an operation every object answers, with an optional string argument. */
    private InputStream special(org.omg.CORBA.Object self, String operation, String arg) {
        // Each RemarshalException from invoke rebuilds the request against the updated locatedIOR
        // and writes the argument again, until a reply arrives or another exception escapes.
        while (true) {
            try {
                OutputStream out = request(self, operation, true);
                if (arg != null)
                    out.write_string(arg);
                return invoke(self, out);
            } catch (RemarshalException e) {
            } catch (ApplicationException e) {
                // A user exception has no meaning for these operations, so it surfaces as UNKNOWN
                // carrying the exception's repository id, completion maybe.
                throw new UNKNOWN(e.getId(), 1229127302, CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        // Returns self unchanged; with release doing nothing, no reference counting is kept.
        return self;
    }

    public void release(org.omg.CORBA.Object self) {
    }

    /** True when the other reference has the same IOR. */
    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
        if (other == self)
            return true;
        if (!(other instanceof org.omg.CORBA.portable.ObjectImpl))
            return false;
        Delegate d = ((org.omg.CORBA.portable.ObjectImpl) other)._get_delegate();
        // Compares the original IORs, not locatedIOR, so two references to one object stay
        // equivalent even if forwards took them to different places.
        return d instanceof ClientDelegate && ior != null && ior.equals(((ClientDelegate) d).ior);
    }

    public int hash(org.omg.CORBA.Object self, int maximum) {
        // The mask makes the hash non-negative and the long arithmetic keeps maximum + 1 from
        // overflowing. For example, with a hashCode of -5 and maximum 9: -5 & 0x7fffffff =
        // 2147483643, and 2147483643 % 10 = 3. A null IOR hashes to 0.
        return (int) ((ior == null ? 0 : ior.hashCode() & 0x7fffffffL) % (maximum + 1L));
    }

    /** invoke(self, out) for a request made by createRequest; a user exception's reply is returned too. */
    public ClientResponse invoke(ClientRequest request) throws RemarshalException {
        try {
            // The request has to be the ClientRequestImpl built by request, since invoke casts it.
            // A user exception's reply stream is handed back as an ordinary response, leaving its
            // decoding to the caller.
            return (ClientResponse) invoke(null, (OutputStream) request);
        } catch (ApplicationException e) {
            return (ClientResponse) e.getInputStream();
        }
    }

    /**
     * Counts the retries of the current call: a COMM_FAILURE or TRANSIENT that did not complete
     * is retried getRequestRetriesCount() times, getRequestRetriesDelay() ms apart.
     */
    private static final ThreadLocal retries = new ThreadLocal();

    /**
     * Only COMM_FAILURE or TRANSIENT with COMPLETED_NO is retried. With a retry count of 2 a call
     * is sent at most three times; the third failure clears the counter and returns false. An
     * interrupt during the sleep is swallowed and the retry still happens.
     */
    private boolean retry(SystemException e) {
        Integer n = (Integer) retries.get();
        int done = n == null ? 0 : n.intValue();
        if ((e instanceof COMM_FAILURE || e instanceof TRANSIENT) && e.completed == CompletionStatus.COMPLETED_NO
                && done < orb.getRequestRetriesCount()) {
            retries.set(new Integer(done + 1));
            try {
                Thread.sleep(orb.getRequestRetriesDelay());
            } catch (InterruptedException ie) {
            }
            return true;
        }
        // Clearing the counter gives the thread's next call the full retry budget; success paths
        // in invoke clear it too.
        retries.set(null);
        return false;
    }

    /**
     * Sends the request and reads its reply: the reply stream, ApplicationException for a user
     * exception, the system exception, or RemarshalException to send again (location forward,
     * addressing mode, retry). Null for a one-way request.
     */
    public InputStream invoke(org.omg.CORBA.Object self, OutputStream out) throws ApplicationException, RemarshalException {
        ClientRequestImpl req = (ClientRequestImpl) out;
        Connection conn = req.getConnection();
        IIOPInputStream in;
        ReplyMessage reply = null;
        try {
            // The inner finally frees the buffer whether send returns or throws, and the outer
            // catch still sees the exception.
            try {
                in = conn.send(req, req.isOneWay());
                conn.setPostInitialRequestContexts();
            } finally {
                req.releaseBuffer();
            }
            // No reply stream means a one-way request, so interceptors are told of completion with
            // nothing but nulls.
            if (in == null) {
                retries.set(null);
                if (req.pi != null)
                    req.pi.received(null, null, null);
                return null;
            }
            reply = (ReplyMessage) in.getMessage();
            // Status 2 is GIOP's SYSTEM_EXCEPTION; throwing it here sends it through the same
            // retry and interceptor handling as a transport failure.
            if (reply.getReplyStatus() == 2)
                throw reply.getSystemException();
        } catch (SystemException e) {
            // A retried failure throws before interceptors are told, so they only see the final
            // outcome.
            if (retry(e))
                throw new RemarshalException();
            // After NO_RESPONSE the request is cancelled; a failure while cancelling is ignored so
            // the original exception is still the one thrown.
            if (e instanceof NO_RESPONSE)
                try {
                    req.cancel();
                } catch (SystemException e2) {
                }
            ORBRas.orbTrcLogger.exception(4104L, this, "invoke:183", e);
            // reply is null when the send itself failed. An interceptor that names a forward turns
            // the failure into a RemarshalException instead.
            if (req.pi != null)
                forward(req.pi.received(reply, e, null));
            throw e;
        }
        retries.set(null);
        com.ibm.rmi.IOR forward = null;
        // Statuses 3 and 4 are GIOP's location forwards, whose body is the new IOR; it is read
        // before interceptors run so they can see it.
        if (reply.getReplyStatus() == 3 || reply.getReplyStatus() == 4) {
            forward = new com.ibm.rmi.IOR(orb);
            forward.read(in);
        }
        // A forward named by an interceptor wins over the reply status, because forward throws
        // before the switch.
        if (req.pi != null)
            forward(req.pi.received(reply, null, forward));
        switch (reply.getReplyStatus()) {
        case 0:
            return in;
        case 1:
            throw new ApplicationException(reply.getExceptionId(), in);
        case 3:
        case 4: // LOCATION_FORWARD(_PERM)
            // Only locatedIOR changes, for temporary and permanent forwards alike; ior stays, so
            // marshal and is_equivalent keep using the original.
            locatedIOR = forward;
            throw new RemarshalException();
        case 5: // NEEDS_ADDRESSING_MODE
            // The disposition is stored on the connection, so later requests over it use the mode
            // the server asked for.
            conn.setAddressingDisposition(reply.getAddressingDisposition());
            throw new RemarshalException();
        default:
            throw new INTERNAL("Bad reply status " + reply.getReplyStatus(), 1229125001, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /** Sends the request again to the IOR an interceptor forwarded it to, if any. */
    private void forward(IOR to) throws RemarshalException {
        // Null means the interceptor asked for no forward.
        if (to != null) {
            locatedIOR = to;
            throw new RemarshalException();
        }
    }

    /** Opens (or finds) the connection to where requests go and starts the request on it. */
    public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "request:206", operation);
        // Loops when a LocateRequest or an interceptor's ForwardRequest moves the target, or when
        // a retryable failure occurs; it uses the same per-thread retry counter as invoke.
        while (true) {
            IOR target = locatedIOR;
            try {
                Connection conn = orb.getClientGIOP().getConnection(target);
                // The GIOP minor version is the lower of the profile's and the ORB's limit: a 1.2
                // profile with MaxGIOPMinor 1 is sent as 1.1.
                byte minor = (byte) Math.min(((com.ibm.rmi.Profile) target.getProfile()).getMinor(), orb.getMaxGIOPMinor());
                // The LocateRequest is made only until one succeeds for this delegate. A forward
                // it returns moves the target and locates again at the new place.
                if (!located && orb.getLocateRequest()) {
                    IOR to = conn.locate(ClientRequestImpl.nextRequestId(), target, (byte) 1, minor, conn.getAddressingDisposition());
                    if (to != null) {
                        locatedIOR = to;
                        continue;
                    }
                    located = true;
                }
                com.ibm.rmi.pi.ClientRequestInfoImpl pi = com.ibm.rmi.pi.ClientRequestInfoImpl.start(orb, self, target, operation,
                        responseExpected);
                return new ClientRequestImpl((com.ibm.rmi.iiop.ORB) orb, conn, target, operation, responseExpected, minor, pi);
            } catch (ForwardRequest f) {
                // An interceptor forward taken while starting the request moves the target, and
                // the loop opens a connection there.
                locatedIOR = orb.objectToIOR(f.forward);
            } catch (SystemException e) {
                if (!retry(e))
                    throw e;
            }
        }
    }

    public Request request(org.omg.CORBA.Object self, String operation) {
        return new RequestImpl(orb, self, null, operation, null, null, null, null);
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        return (ClientRequest) request(self, operation, responseExpected);
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected, Request requestImpl) {
        return (ClientRequest) request(self, operation, responseExpected);
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation, NVList args, NamedValue result) {
        return new RequestImpl(orb, self, ctx, operation, args, result, null, null);
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation, NVList args, NamedValue result,
            ExceptionList exceptions, ContextList contexts) {
        return new RequestImpl(orb, self, ctx, operation, args, result, exceptions, contexts);
    }

    public void releaseReply(org.omg.CORBA.Object self, InputStream in) {
    }
}
