package com.ibm.rmi.pi;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.InvalidSlot;

/**
 * PICurrent: the slots allocated by the ORB initializers, one set per thread.
 */
public class CurrentImpl extends LocalObject implements Current {
    private final com.ibm.rmi.corba.ORB orb;
    private int slotCount = 0;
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
        if (s == null) {
            s = new Any[slotCount];
            slots.set(s);
        }
        return s;
    }

    public void setSlots(Any[] s) {
        slots.set(s);
    }

    public Any get_slot(int id) throws InvalidSlot {
        if (id < 0 || id >= slotCount)
            throw new InvalidSlot();
        Any a = getSlots()[id];
        return a == null ? orb.create_any() : a;
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        if (id < 0 || id >= slotCount)
            throw new InvalidSlot();
        getSlots()[id] = data;
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/PortableInterceptor/Current:1.0" };
    }
}
