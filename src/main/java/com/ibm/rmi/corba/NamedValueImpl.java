package com.ibm.rmi.corba;

import org.omg.CORBA.Any;
import org.omg.CORBA.NamedValue;

/**
 * A named argument or result of a dynamic request: name, value and flags (ARG_IN, ARG_OUT,
 * ARG_INOUT).
 */
public class NamedValueImpl extends NamedValue {
    private final String name;
    private final Any value;
    private final int flags;

    public NamedValueImpl(ORB orb, String name, Any value, int flags) {
        this.name = name;
        this.value = value == null ? orb.create_any() : value;
        this.flags = flags;
    }

    public String name() {
        return name;
    }

    public Any value() {
        return value;
    }

    public int flags() {
        return flags;
    }
}
