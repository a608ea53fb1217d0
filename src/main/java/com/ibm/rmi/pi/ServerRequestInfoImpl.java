package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ObjectKey;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.Policy;
import org.omg.IOP.ServiceContext;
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

    /** The service contexts the interceptors added, for the reply message. */
    public com.ibm.CORBA.iiop.ServiceContext[] getReplyContexts() {
        return toArray(replyContexts);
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

    public String[] adapter_name() {
        throw unavailable();
    }

    public String target_most_derived_interface() {
        throw unavailable();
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
        throw unavailable();
    }

    public void add_reply_service_context(ServiceContext sc, boolean replace) {
        addContext(replyContexts, sc, replace);
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/PortableInterceptor/ServerRequestInfo:1.0" };
    }
}
