/*
 * Holds one POA policy as its type and the int of its value. create_POA accepts any Policy but
 * reads only POAPolicy instances, writing value into the slot given by type less THREAD_POLICY_ID.
 * Each nested subclass fixes the type and turns the int back into its IDL enum with from_int. Both
 * fields are final, so a policy never changes after it is made.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.*;

/**
 * The POA policies: a policy type (THREAD_POLICY_ID ... REQUEST_PROCESSING_POLICY_ID) and the
 * int of its value. Each policy interface has its own subclass.
 */
public abstract class POAPolicy extends LocalObject implements Policy {
    /**
     * create_POA subtracts THREAD_POLICY_ID.value from this to get the policy array slot; a
     * ThreadModel lands in slot 0, the slot the POAImpl constructor reads as the thread model.
     */
    final int type;
    /**
     * The int form of the enum, as value.value() gives it in POAImpl's create_*_policy methods.
     */
    final int value;

    POAPolicy(int type, int value) {
        this.type = type;
        this.value = value;
    }

    public int policy_type() {
        return type;
    }

    /**
     * The fields are final, so the same object stands for its copy.
     */
    public Policy copy() {
        return this;
    }

    /**
     * No state to release.
     */
    public void destroy() {
    }

    static class ThreadModel extends POAPolicy implements ThreadPolicy {
        ThreadModel(int v) { super(THREAD_POLICY_ID.value, v); }
        public ThreadPolicyValue value() { return ThreadPolicyValue.from_int(value); }
    }

    static class Lifespan extends POAPolicy implements LifespanPolicy {
        Lifespan(int v) { super(LIFESPAN_POLICY_ID.value, v); }
        public LifespanPolicyValue value() { return LifespanPolicyValue.from_int(value); }
    }

    static class IdUniqueness extends POAPolicy implements IdUniquenessPolicy {
        IdUniqueness(int v) { super(ID_UNIQUENESS_POLICY_ID.value, v); }
        public IdUniquenessPolicyValue value() { return IdUniquenessPolicyValue.from_int(value); }
    }

    static class IdAssignment extends POAPolicy implements IdAssignmentPolicy {
        IdAssignment(int v) { super(ID_ASSIGNMENT_POLICY_ID.value, v); }
        public IdAssignmentPolicyValue value() { return IdAssignmentPolicyValue.from_int(value); }
    }

    static class ImplicitActivation extends POAPolicy implements ImplicitActivationPolicy {
        ImplicitActivation(int v) { super(IMPLICIT_ACTIVATION_POLICY_ID.value, v); }
        public ImplicitActivationPolicyValue value() { return ImplicitActivationPolicyValue.from_int(value); }
    }

    static class ServantRetention extends POAPolicy implements ServantRetentionPolicy {
        ServantRetention(int v) { super(SERVANT_RETENTION_POLICY_ID.value, v); }
        public ServantRetentionPolicyValue value() { return ServantRetentionPolicyValue.from_int(value); }
    }

    static class RequestProcessing extends POAPolicy implements RequestProcessingPolicy {
        RequestProcessing(int v) { super(REQUEST_PROCESSING_POLICY_ID.value, v); }
        public RequestProcessingPolicyValue value() { return RequestProcessingPolicyValue.from_int(value); }
    }
}
