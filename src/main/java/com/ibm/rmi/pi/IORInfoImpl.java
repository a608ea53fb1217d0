/*
 * Gives IOR interceptors a view of the IIOP profile of a reference being made. establish takes the
 * IOR interceptors from the ORB's InterceptorManager and hands each one a new info object over the
 * same profile. Any tagged component an interceptor adds goes into that profile's component list
 * as a pair of boxed tag and data bytes. Every other operation except _ids refuses with a system
 * exception, so adding components is the only change an interceptor can make through this object.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.Profile;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Policy;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ObjectReferenceFactory;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;

/**
 * What the IOR interceptors are given when a reference is made: they add tagged components to
 * its IIOP profile.
 */
public class IORInfoImpl extends LocalObject implements IORInfo {
    /**
     * Every info that establish makes for one reference holds the same profile, so all of their
     * components end up together.
     */
    private final Profile profile;

    private IORInfoImpl(Profile profile) {
        this.profile = profile;
    }

    /** Runs establish_components of each IOR interceptor on the profile of a new reference; exceptions are ignored. */
    public static void establish(com.ibm.rmi.corba.ORB orb, Profile profile) {
        IORInterceptor[] ii = ((InterceptorManager) orb.getInterceptorManager()).getIORInterceptors();
        for (int i = 0; i < ii.length; i++) {
            try {
                // Each interceptor gets its own info object but writes into the one profile, so
                // components collect in the order the interceptors were registered.
                ii[i].establish_components(new IORInfoImpl(profile));
            } catch (RuntimeException e) {
                // A RuntimeException from one interceptor is only traced, so the interceptors
                // after it still run.
                ORBRas.orbTrcLogger.exception(4104L, null, "establish:38", e);
            }
        }
    }

    public Policy get_effective_policy(int type) {
        // No type ever has an effective policy here, so every caller gets INV_POLICY.
        throw new INV_POLICY("No policy of type " + type, 1330446338, CompletionStatus.COMPLETED_NO);
    }

    public void add_ior_component(TaggedComponent c) {
        // No check for an existing tag is made, so adding the same tag twice leaves two entries.
        profile.getComponents().add(new Object[] { new Integer(c.tag), c.component_data });
    }

    /** The reference has one profile, TAG_INTERNET_IOP (0). */
    public void add_ior_component_to_profile(TaggedComponent c, int profileId) {
        // Any id but 0 is refused; for example, profileId 1 throws BAD_PARAM and nothing is added.
        if (profileId != 0)
            throw new BAD_PARAM("No profile with tag " + profileId, 1330446365, CompletionStatus.COMPLETED_NO);
        add_ior_component(c);
    }

    /**
     * Builds the exception without throwing it, so each unsupported operation can throw one that
     * names that operation in its message.
     */
    private static NO_IMPLEMENT adapter(String name) {
        return new NO_IMPLEMENT(name + " not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public int manager_id() {
        throw adapter("manager_id");
    }

    public short state() {
        throw adapter("state");
    }

    public ObjectReferenceTemplate adapter_template() {
        throw adapter("adapter_template");
    }

    public ObjectReferenceFactory current_factory() {
        throw adapter("current_factory");
    }

    public void current_factory(ObjectReferenceFactory factory) {
        throw adapter("current_factory");
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/PortableInterceptor/IORInfo:1.0" };
    }
}
