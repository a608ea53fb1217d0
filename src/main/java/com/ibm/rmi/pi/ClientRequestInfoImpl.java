package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ReplyMessage;

import java.util.Vector;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * The client side of one request: runs send_request before it goes out and the receive points
 * once its outcome is known.
 */
public class ClientRequestInfoImpl extends RequestInfoImpl implements ClientRequestInfo {
    private final ClientRequestInterceptor[] interceptors;
    private final org.omg.CORBA.Object target;
    private final IOR effective;

    public ClientRequestInfoImpl(com.ibm.rmi.corba.ORB orb, org.omg.CORBA.Object target, IOR effective, int requestId,
            String operation, boolean responseExpected) {
        super(orb, requestId, operation, responseExpected);
        this.interceptors = ((InterceptorManager) orb.getInterceptorManager()).getClientInterceptors();
        this.target = target;
        this.effective = effective;
        slots = (Any[]) current.getSlots().clone();
    }

    /**
     * send_request on each interceptor in turn. When one raises, those before it get their
     * receive point and the outcome is thrown.
     */
    public void sendRequest() throws ForwardRequest {
        for (; done < interceptors.length; done++) {
            try {
                interceptors[done].send_request(this);
            } catch (Exception e) {
                setOutcome(e);
                receive();
            }
        }
    }

    /** Runs send_request for a request about to go out; null when the ORB has no client interceptors. */
    public static ClientRequestInfoImpl start(com.ibm.rmi.corba.ORB orb, org.omg.CORBA.Object target, IOR effective,
            String operation, boolean responseExpected) throws ForwardRequest {
        if (((InterceptorManager) orb.getInterceptorManager()).clientInterceptors.isEmpty())
            return null;
        ClientRequestInfoImpl pi = new ClientRequestInfoImpl(orb, target, effective, ClientRequestImpl.nextRequestId(), operation,
                responseExpected);
        pi.sendRequest();
        return pi;
    }

    /**
     * The receive points for the outcome (see setOutcome) and the reply service contexts, in
     * reverse order; then throws the forward or system exception they leave.
     */
    public void receive(Throwable outcome, com.ibm.CORBA.iiop.ServiceContext[] contexts) throws ForwardRequest {
        setOutcome(outcome);
        putAll(replyContexts, contexts);
        receive();
    }

    /**
     * The receive points for a remote request: reply is the GIOP reply (null when none came), e
     * the system exception that ended the request, forward the IOR of a location forward reply.
     * Returns the IOR to send the request to again, or null; throws the system exception they leave.
     */
    public IOR received(ReplyMessage reply, SystemException e, IOR forward) {
        Throwable outcome = e;
        if (forward != null)
            outcome = new ForwardRequest(orb.IORToObject(forward));
        else if (e == null && reply != null && reply.getReplyStatus() == 1)
            outcome = new ApplicationException(reply.getExceptionId(), null);
        setOutcome(outcome);
        if (reply != null) {
            putAll(replyContexts, reply.getServiceContexts());
            if (reply.getReplyStatus() == 5)
                replyStatus = TRANSPORT_RETRY;
        }
        try {
            receive();
            return null;
        } catch (ForwardRequest f) {
            return orb.objectToIOR(f.forward);
        }
    }

    private void receive() throws ForwardRequest {
        while (done > 0) {
            ClientRequestInterceptor ci = interceptors[--done];
            try {
                if (replyStatus == SUCCESSFUL && responseExpected)
                    ci.receive_reply(this);
                else if (replyStatus == SYSTEM_EXCEPTION || replyStatus == USER_EXCEPTION)
                    ci.receive_exception(this);
                else
                    ci.receive_other(this);
            } catch (Exception e) {
                setOutcome(e);
            }
        }
        raise();
    }

    /** The given service contexts and those the interceptors added, for the request message. */
    public com.ibm.CORBA.iiop.ServiceContext[] getRequestContexts(com.ibm.CORBA.iiop.ServiceContext[] first) {
        return concat(first, requestContexts);
    }

    public org.omg.CORBA.Object target() {
        return target;
    }

    public org.omg.CORBA.Object effective_target() {
        return orb.IORToObject(effective);
    }

    public TaggedProfile effective_profile() {
        return new TaggedProfile(0, ((com.ibm.rmi.Profile) effective.getProfile()).toBytes());
    }

    public Any received_exception() {
        return exceptionAny();
    }

    public String received_exception_id() {
        if (exceptionId == null)
            throw invalid();
        return exceptionId;
    }

    public TaggedComponent get_effective_component(int id) {
        return get_effective_components(id)[0];
    }

    public TaggedComponent[] get_effective_components(int id) {
        Vector all = ((com.ibm.rmi.Profile) effective.getProfile()).getComponents(), found = new Vector();
        for (int i = 0; i < all.size(); i++) {
            Object[] c = (Object[]) all.get(i);
            if (((Integer) c[0]).intValue() == id)
                found.add(new TaggedComponent(id, (byte[]) c[1]));
        }
        if (found.isEmpty())
            throw new BAD_PARAM("No component with tag " + id, 1330446361, CompletionStatus.COMPLETED_NO);
        return (TaggedComponent[]) found.toArray(new TaggedComponent[found.size()]);
    }

    public Policy get_request_policy(int type) {
        throw new INV_POLICY("No request policy of type " + type, 1330446337, CompletionStatus.COMPLETED_NO);
    }

    public void add_request_service_context(ServiceContext sc, boolean replace) {
        addContext(requestContexts, sc, replace);
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/PortableInterceptor/ClientRequestInfo:1.0" };
    }
}
