/*
 * Holds context property names in insertion order. item and remove throw Bounds for an index
 * outside 0 to count() - 1, and add accepts duplicates and null.
 */
package com.ibm.rmi.corba;

import java.util.Vector;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ContextList;

/**
 * The context property names a dynamic request carries.
 */
public class ContextListImpl extends ContextList {
    private final Vector list = new Vector();

    public ContextListImpl(org.omg.CORBA.ORB orb) {
    }

    public int count() {
        return list.size();
    }

    public void add(String name) {
        list.addElement(name);
    }

    public String item(int index) throws Bounds {
        if (index < 0 || index >= list.size())
            throw new Bounds();
        return (String) list.elementAt(index);
    }

    /**
     * Later names shift down by one, so indexes taken earlier no longer match.
     */
    public void remove(int index) throws Bounds {
        if (index < 0 || index >= list.size())
            throw new Bounds();
        list.removeElementAt(index);
    }
}
