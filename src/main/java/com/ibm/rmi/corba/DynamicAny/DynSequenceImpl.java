/*
 * Gives DynAny access to a sequence value whose elements are held in the inherited comps array.
 * set_length grows or shrinks that array within the sequence's bound and keeps the current
 * position, index, valid for the new length.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.ORB;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynSequence;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;

/**
 * The DynSequence of a sequence.
 */
public class DynSequenceImpl extends DynElementsImpl implements DynSequence {
    DynSequenceImpl(ORB orb, TypeCode type, InputStream in, boolean component) {
        super(orb, type, in, component);
    }

    /**
     * Delegates to set_length, so the bound check and the update of the current position apply
     * here too.
     */
    void resize(int n) throws InvalidValue {
        set_length(n);
    }

    public int get_length() {
        return comps.length;
    }

    /** New elements have default values; the first of them becomes current if there was no current one. */
    public void set_length(int n) throws InvalidValue {
        try {
            // A positive real.length() acts as the bound, and a longer length is rejected before
            // anything changes; for example, with bound 5, set_length(6) throws and comps is left
            // as it was. A length of zero skips the check.
            if (real.length() > 0 && n > real.length())
                throw new InvalidValue();
        } catch (BadKind e) {
            throw bad(this, e);
        }
        int old = comps.length;
        DynAny[] c = new DynAny[n];
        // Elements 0 to min(n, old)-1 keep their existing DynAny objects, and shrinking drops the
        // tail.
        System.arraycopy(comps, 0, c, 0, Math.min(n, old));
        // Only slots old to n-1 get fresh default components; when n <= old the loop does not run.
        for (int i = old; i < n; i++)
            c[i] = make(orb, content(), null, true);
        comps = c;
        // For example, with old 3, no current element (index -1) and n 5, index becomes 3, the
        // first new element. With index 4 and n 3, index >= n, so it becomes -1.
        if (index < 0 && n > old)
            index = old;
        else if (index >= n)
            index = -1;
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/DynamicAny/DynSequence:1.0" };
    }
}
