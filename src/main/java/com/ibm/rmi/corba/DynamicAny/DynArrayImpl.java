/*
 * Represents a fixed-length array. DynAnyImpl.read creates the components from the array length,
 * and the inherited element setters rely on resize here to refuse any other count.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.ORB;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.DynamicAny.DynArray;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;

/**
 * The DynArray of an array.
 */
public class DynArrayImpl extends DynElementsImpl implements DynArray {
    DynArrayImpl(ORB orb, TypeCode type, InputStream in, boolean component) {
        super(orb, type, in, component);
    }

    /**
     * An array keeps its size, so set_elements with a different number of values gives
     * InvalidValue before any element is read.
     */
    void resize(int n) throws InvalidValue {
        if (n != comps.length)
            throw new InvalidValue();
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/DynamicAny/DynArray:1.0" };
    }
}
