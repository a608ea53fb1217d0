package com.ibm.rmi.pi;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.InvalidSlot;

/**
 * PICurrent: the slots allocated by the ORB initializers, one set per thread.
 */
public class CurrentImpl extends LocalObject implements Current {
    private final com.ibm.rmi.corba.ORB orb;
    /** -1 until ORB initialization completes: PICurrent may not be used by the initializers. */
    private int slotCount = -1;
    private final ThreadLocal slots = new ThreadLocal();

    public CurrentImpl(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    void setSlotCount(int count) {
        slotCount = count;
    }

    /** This thread's slots, made on first use; an unset slot holds an Any of type tk_null. */
    public Any[] getSlots() {
        Any[] s = (Any[]) slots.get();
        if (s == null || s.length != Math.max(slotCount, 0)) {
            s = new Any[Math.max(slotCount, 0)];
            slots.set(s);
        }
        return s;
    }

    public void setSlots(Any[] s) {
        slots.set(s);
    }

    private void check(int id) throws InvalidSlot {
        if (slotCount < 0)
            throw new BAD_INV_ORDER("PICurrent used during ORB initialization", 1330446350, CompletionStatus.COMPLETED_NO);
        if (id < 0 || id >= slotCount)
            throw new InvalidSlot();
    }

    public Any get_slot(int id) throws InvalidSlot {
        check(id);
        Any a = getSlots()[id];
        return a == null ? orb.create_any() : a;
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        check(id);
        getSlots()[id] = data;
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/PortableInterceptor/Current:1.0" };
    }
}
