/*
 * Gives structs, exceptions and value types member-name access to the components that
 * DynAnyImpl.read builds, pairing each component with the name at the same position. Names come
 * from the TypeCode through the same members walk that orders the components, so for value types
 * the base members come first. set_members checks the count, every name and every type before
 * reading any value, so a call that fails changes nothing.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.ORB;

import java.util.Vector;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.DynamicAny.NameDynAnyPair;
import org.omg.DynamicAny.NameValuePair;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * The member operations DynStruct and DynValue share (get_members and its _as_dyn_any form
 * through valuePairs and dynPairs).
 */
abstract class DynMembersImpl extends DynAnyImpl {
    DynMembersImpl(ORB orb, TypeCode type, InputStream in, boolean component) {
        super(orb, type, in, component);
    }

    /**
     * Recomputed on each call; position i names comps[i].
     */
    private Vector names() {
        Vector v = new Vector();
        try {
            members(real, v, true);
        } catch (UserException e) {
            throw bad(this, e);
        }
        return v;
    }

    /** The current position; TypeMismatch without members, InvalidValue when it is -1. */
    private int position() throws TypeMismatch, InvalidValue {
        // A null value type also has no components, so it gives TypeMismatch here.
        if (comps.length == 0)
            throw new TypeMismatch();
        if (index < 0)
            throw new InvalidValue();
        return index;
    }

    public String current_member_name() throws TypeMismatch, InvalidValue {
        return (String) names().elementAt(position());
    }

    public TCKind current_member_kind() throws TypeMismatch, InvalidValue {
        // Reports the kind of the member's own TypeCode, so an aliased member reports tk_alias.
        return comps[position()].type().kind();
    }

    NameValuePair[] valuePairs() {
        Vector n = names();
        NameValuePair[] p = new NameValuePair[comps.length];
        for (int i = 0; i < p.length; i++)
            p[i] = new NameValuePair((String) n.elementAt(i), comps[i].to_any());
        return p;
    }

    NameDynAnyPair[] dynPairs() {
        Vector n = names();
        NameDynAnyPair[] p = new NameDynAnyPair[comps.length];
        for (int i = 0; i < p.length; i++)
            p[i] = new NameDynAnyPair((String) n.elementAt(i), comps[i]);
        return p;
    }

    /** A member name must be that of the TypeCode or empty. */
    public void set_members(NameValuePair[] p) throws TypeMismatch, InvalidValue {
        Vector n = names();
        // The count must match exactly; the number of members is fixed by the TypeCode.
        if (p.length != comps.length)
            throw new InvalidValue();
        for (int i = 0; i < p.length; i++)
            if (p[i].id.length() > 0 && !p[i].id.equals(n.elementAt(i)) || !comps[i].type().equivalent(p[i].value.type()))
                throw new TypeMismatch();
        for (int i = 0; i < p.length; i++)
            ((DynAnyImpl) comps[i]).read(p[i].value.create_input_stream());
        index = p.length > 0 ? 0 : -1;
    }

    public void set_members_as_dyn_any(NameDynAnyPair[] p) throws TypeMismatch, InvalidValue {
        NameValuePair[] v = new NameValuePair[p.length];
        // Converts each DynAny to an Any and reuses set_members for every check.
        for (int i = 0; i < p.length; i++)
            v[i] = new NameValuePair(p[i].id, p[i].value.to_any());
        set_members(v);
    }
}
