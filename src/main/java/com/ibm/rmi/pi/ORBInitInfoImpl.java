/*
 * Gives ORB initializers access to the ORB and to the InterceptorManager they configure.
 * Interceptors they add go straight into the manager's client, server or IOR list. Slot ids come
 * from the manager's counter. Initial references and policy factories are passed through to the
 * ORB. InterceptorManager makes one of these in runPreInit and calls invalidate from initComplete,
 * after which check refuses every call.
 */
package com.ibm.rmi.pi;

import java.util.List;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * What the ORB initializers are given during ORB.init. Once initialization completes every
 * operation throws OBJECT_NOT_EXIST.
 */
public class ORBInitInfoImpl extends LocalObject implements ORBInitInfo {
    private final InterceptorManager manager;
    private final com.ibm.CORBA.iiop.ORB orb;
    /**
     * Cleared only by invalidate and never set back, so an info cannot be used again after
     * initComplete.
     */
    private boolean valid = true;

    ORBInitInfoImpl(InterceptorManager manager, com.ibm.CORBA.iiop.ORB orb) {
        this.manager = manager;
        this.orb = orb;
    }

    void invalidate() {
        valid = false;
    }

    /**
     * Each public operation calls this first (the add_* ones through add), so a stale info fails
     * before it touches the ORB or the manager.
     */
    private void check() {
        if (!valid)
            throw new OBJECT_NOT_EXIST("ORB initialization has completed", 1330446346, CompletionStatus.COMPLETED_NO);
    }

    public String[] arguments() {
        check();
        String[] args = orb.getORBArguments();
        // An ORB made without arguments gives an empty array rather than null.
        return args == null ? new String[0] : args;
    }

    public String orb_id() {
        check();
        // The ORB id is always reported as empty.
        return "";
    }

    public CodecFactory codec_factory() {
        check();
        try {
            // A missing CodecFactory is treated as an ORB fault, so it surfaces as INTERNAL rather
            // than as a checked exception.
            return CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory"));
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new org.omg.CORBA.INTERNAL(e.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
        }
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName {
        check();
        try {
            orb.register_initial_reference(id, obj);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            // The ORB's InvalidName is mapped to the interceptor one, and only its message is
            // kept.
            throw new InvalidName(e.getMessage());
        }
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        check();
        try {
            return orb.resolve_initial_references(id);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new InvalidName(e.getMessage());
        }
    }

    /** Interceptors with a name must have distinct names; nameless ones may repeat. */
    private void add(List list, Interceptor interceptor) throws DuplicateName {
        check();
        // Names are compared only within the list for that kind of interceptor, so a client and a
        // server interceptor may share a name. For example, adding two client interceptors named
        // "log" throws DuplicateName on the second, while two with an empty name are both kept.
        String name = interceptor.name();
        if (name != null && name.length() > 0) {
            for (int i = 0; i < list.size(); i++)
                if (name.equals(((Interceptor) list.get(i)).name()))
                    throw new DuplicateName(name);
        }
        list.add(interceptor);
    }

    public void add_client_request_interceptor(ClientRequestInterceptor interceptor) throws DuplicateName {
        add(manager.clientInterceptors, interceptor);
    }

    public void add_server_request_interceptor(ServerRequestInterceptor interceptor) throws DuplicateName {
        add(manager.serverInterceptors, interceptor);
    }

    public void add_ior_interceptor(IORInterceptor interceptor) throws DuplicateName {
        add(manager.iorInterceptors, interceptor);
    }

    public int allocate_slot_id() {
        check();
        // Post-increment hands out 0, 1, 2 and so on in call order; the final count becomes
        // PICurrent's slot count in initComplete.
        return manager.slotCount++;
    }

    public void register_policy_factory(int type, PolicyFactory policyFactory) {
        check();
        orb.register_policy_factory(type, policyFactory);
    }
}
