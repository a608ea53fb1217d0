/*
 * Keeps exception TypeCodes in a Vector in insertion order. item and remove throw
 * org.omg.CORBA.Bounds for any index outside 0 to count()-1.
 */
package com.ibm.rmi.corba;

import java.util.Vector;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.TypeCode;

/**
 * The TypeCodes of the user exceptions a dynamic request may raise.
 */
public class ExceptionListImpl extends ExceptionList {
    private final Vector list = new Vector();

    public int count() {
        return list.size();
    }

    public void add(TypeCode tc) {
        // Appends without checking, so duplicates and repeated entries are kept.
        list.addElement(tc);
    }

    public TypeCode item(int index) throws Bounds {
        if (index < 0 || index >= list.size())
            throw new Bounds();
        return (TypeCode) list.elementAt(index);
    }

    public void remove(int index) throws Bounds {
        if (index < 0 || index >= list.size())
            throw new Bounds();
        list.removeElementAt(index);
    }
}
