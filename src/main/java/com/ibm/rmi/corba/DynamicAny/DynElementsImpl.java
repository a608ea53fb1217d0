/*
 * Supplies get_elements and set_elements for sequences and arrays on the comps that
 * DynAnyImpl.read builds, with each subclass deciding through resize which counts are allowed.
 * set_elements checks every type first, then resizes, then streams each value into its component.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.ORB;

import org.omg.CORBA.Any;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * The element operations DynSequence and DynArray share.
 */
abstract class DynElementsImpl extends DynAnyImpl {
    DynElementsImpl(ORB orb, TypeCode type, InputStream in, boolean component) {
        super(orb, type, in, component);
    }

    /** Makes n elements; InvalidValue for a number the type does not allow. */
    abstract void resize(int n) throws InvalidValue;

    /**
     * The element TypeCode of the unaliased type; a BadKind becomes BAD_TYPECODE.
     */
    TypeCode content() {
        try {
            return real.content_type();
        } catch (BadKind e) {
            throw bad(this, e);
        }
    }

    public Any[] get_elements() {
        Any[] a = new Any[comps.length];
        for (int i = 0; i < a.length; i++)
            a[i] = comps[i].to_any();
        return a;
    }

    public DynAny[] get_elements_as_dyn_any() {
        // The new array holds the live components, so changes made through them update this value.
        return (DynAny[]) comps.clone();
    }

    public void set_elements(Any[] a) throws TypeMismatch, InvalidValue {
        // Every type is checked before resize or any read, so a mismatch leaves the current
        // elements untouched.
        for (int i = 0; i < a.length; i++)
            if (!content().equivalent(a[i].type()))
                throw new TypeMismatch();
        resize(a.length);
        // Each element is loaded by re-reading its component from the stream of the Any.
        for (int i = 0; i < a.length; i++)
            ((DynAnyImpl) comps[i]).read(a[i].create_input_stream());
        index = a.length > 0 ? 0 : -1;
    }

    public void set_elements_as_dyn_any(DynAny[] d) throws TypeMismatch, InvalidValue {
        // Converts each DynAny to an Any and reuses set_elements for all checks.
        Any[] a = new Any[d.length];
        for (int i = 0; i < a.length; i++)
            a[i] = d[i].to_any();
        set_elements(a);
    }
}
