package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.rmi.corba.IsA;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.iiop.Message;
import com.ibm.rmi.iiop.ReplyMessage;
import com.ibm.rmi.iiop.RequestMessage;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.iiop.ServerResponseImpl;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * The server side of one request: runs the receive points before dispatch and the send points
 * when the reply is made. From receive_request to the end of the send points the request scope
 * slots are this thread's PICurrent slots.
 */
public class ServerRequestInfoImpl extends RequestInfoImpl implements ServerRequestInfo {
    private final ServerRequestInterceptor[] interceptors;
    private final ObjectKey key;
    private Any[] threadSlots;
    private boolean ended = false;

    public ServerRequestInfoImpl(com.ibm.rmi.corba.ORB orb, ObjectKey key, int requestId, String operation,
            boolean responseExpected, com.ibm.CORBA.iiop.ServiceContext[] contexts) {
        super(orb, requestId, operation, responseExpected);
        this.interceptors = ((InterceptorManager) orb.getInterceptorManager()).getServerInterceptors();
        this.key = key;
        slots = new Any[current.getSlots().length];
        putAll(requestContexts, contexts);
    }

    /**
     * receive_request_service_contexts on each interceptor. Returns false when one ended the
     * request: the send points have run and the outcome is here.
     */
    public boolean receiveServiceContexts() {
        for (; done < interceptors.length; done++) {
            try {
                interceptors[done].receive_request_service_contexts(this);
            } catch (Exception e) {
                send(e);
                return false;
            }
        }
        return true;
    }

    /** receive_request on each interceptor, with the request scope slots as PICurrent; false as above. */
    public boolean receiveRequest() {
        threadSlots = current.getSlots();
        current.setSlots(slots);
        for (int i = 0; i < interceptors.length; i++) {
            try {
                interceptors[i].receive_request(this);
            } catch (Exception e) {
                send(e);
                return false;
            }
        }
        return true;
    }

    /**
     * The send points for the outcome (see setOutcome) in reverse order, once; the outcome they
     * leave stays here for the reply.
     */
    public void send(Throwable outcome) {
        if (ended)
            return;
        ended = true;
        setOutcome(outcome);
        while (done > 0) {
            ServerRequestInterceptor si = interceptors[--done];
            try {
                if (replyStatus == SUCCESSFUL)
                    si.send_reply(this);
                else if (replyStatus == SYSTEM_EXCEPTION || replyStatus == USER_EXCEPTION)
                    si.send_exception(this);
                else
                    si.send_other(this);
            } catch (Exception e) {
                setOutcome(e);
            }
        }
        if (threadSlots != null)
            current.setSlots(threadSlots);
    }

    /** The service contexts the interceptors added, for the reply. */
    com.ibm.CORBA.iiop.ServiceContext[] getReplyContexts() {
        return concat(null, replyContexts);
    }

    /** Starts the interception of a request received; null when the ORB has no server interceptors. */
    public static ServerRequestInfoImpl receive(ServerRequestImpl req) {
        com.ibm.rmi.iiop.ORB orb = req.getConnection().getORB();
        if (((InterceptorManager) orb.getInterceptorManager()).serverInterceptors.isEmpty())
            return null;
        RequestMessage m = (RequestMessage) req.getMessage();
        ServerRequestInfoImpl pi = new ServerRequestInfoImpl(orb, m.getObjectKeyObject(), m.getRequestId(), m.getOperation(),
                m.isResponseExpected(), m.getServiceContexts());
        if (pi.receiveServiceContexts())
            pi.receiveRequest();
        return pi;
    }

    /**
     * The reply to the request, made once the send points ran for the GIOP status asked for (0
     * a reply, 1 a user exception, 2 the system exception ex, 3 the forward ex); a forward or
     * system exception they leave replaces it. Their service contexts follow the connection's.
     */
    public OutputStream reply(ServerRequestImpl req, int status, Exception ex) {
        send(status == 0 ? null : status == 1 ? (Throwable) new ApplicationException(null, null) : ex);
        Exception e = getOutcome();
        if (e instanceof ForwardRequest) {
            status = 3;
        } else if (e != null) {
            status = 2;
            ex = e;
        }
        Message m = req.getMessage();
        ServerResponseImpl out = new ServerResponseImpl(req, new ReplyMessage(concat(req.getConnection().getServiceContextReplyList(),
                replyContexts), m.getRequestId(), status, m.getGIOPMajor(), m.getGIOPMinor()), status == 3 ? orb.objectToIOR(forward)
                : null, status == 3);
        if (status == 2)
            Utility.writeSystemException((SystemException) ex, out);
        return out;
    }

    public Any sending_exception() {
        return exceptionAny();
    }

    public byte[] object_id() {
        return key.getUserKeyObject().getBytes();
    }

    /** The POA name from the object key; empty for an object no POA holds. */
    public byte[] adapter_id() {
        byte[] poa = key.getPOAName();
        return poa == null ? new byte[0] : poa;
    }

    public String server_id() {
        return "";
    }

    public String orb_id() {
        return "";
    }

    /** The names of the POAs from the root to the target's; not available for an object no POA holds. */
    public String[] adapter_name() {
        byte[] poa = key.getPOAName();
        if (poa == null)
            throw unavailable();
        return new String(poa).split("/");
    }

    /** The first repository id of the target servant (see target). */
    public String target_most_derived_interface() {
        return SpecialMethod.ids(target())[0];
    }

    /**
     * The servant that the server subcontract of the object key has for it, as _is_a asks it;
     * not available when it has none (a servant locator's, say).
     */
    private Object target() {
        ServerSubcontract ss = orb.getSubcontractRegistry().getServerSubcontract(key);
        Object servant = ss == null ? null : ss.getServant(key);
        if (servant == null)
            throw unavailable();
        return servant;
    }

    public Policy get_server_policy(int type) {
        throw new INV_POLICY("No server policy of type " + type, 1330446338, CompletionStatus.COMPLETED_NO);
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        if (id < 0 || id >= slots.length)
            throw new InvalidSlot();
        slots[id] = data;
    }

    public boolean target_is_a(String id) {
        return ((IsA) SpecialMethod.getSpecialMethod(0)).execute(target(), id);
    }

    public void add_reply_service_context(ServiceContext sc, boolean replace) {
        addContext(replyContexts, sc, replace);
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/PortableInterceptor/ServerRequestInfo:1.0" };
    }
}
