/*
 * Holds NamedValueImpl entries in a Vector in insertion order. Every add method builds one through
 * add_value and returns it, so the caller can fill in its value. item and remove throw Bounds for
 * indexes outside 0 to count()-1.
 */
package com.ibm.rmi.corba;

import java.util.Vector;

import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;

/**
 * A list of NamedValues.
 */
public class NVListImpl extends NVList {
    private final ORB orb;
    private final Vector list;

    public NVListImpl(ORB orb, int size) {
        this.orb = orb;
        // Math.max turns a size hint of zero or less into capacity 1, since a negative capacity
        // makes Vector throw IllegalArgumentException.
        this.list = new Vector(Math.max(size, 1));
    }

    public int count() {
        return list.size();
    }

    public NamedValue add(int flags) {
        return add_value("", null, flags);
    }

    public NamedValue add_item(String name, int flags) {
        return add_value(name, null, flags);
    }

    public NamedValue add_value(String name, Any value, int flags) {
        NamedValue nv = new NamedValueImpl(orb, name, value, flags);
        list.addElement(nv);
        return nv;
    }

    public NamedValue item(int index) throws Bounds {
        if (index < 0 || index >= list.size())
            throw new Bounds();
        return (NamedValue) list.elementAt(index);
    }

    public void remove(int index) throws Bounds {
        if (index < 0 || index >= list.size())
            throw new Bounds();
        list.removeElementAt(index);
    }
}
