/*
 * Presents a union as a DynAny whose comps[0] is the discriminator and whose comps[1], present
 * only while a member is active, is that member. has_no_active_member derives this from a
 * component count of 1. unlabelled looks for a discriminator value that no explicit case label
 * uses. It marshals each candidate into an Any and compares its bytes(...) form with that of each
 * label.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.ORB;

import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynUnion;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * The DynUnion of a union: its components are the discriminator and the active member, if any.
 */
public class DynUnionImpl extends DynAnyImpl implements DynUnion {
    DynUnionImpl(ORB orb, TypeCode type, InputStream in, boolean component) {
        super(orb, type, in, component);
    }

    public DynAny get_discriminator() {
        // Returns the same object held in comps[0].
        return comps[0];
    }

    /** Activates the member the discriminator selects and makes it (or else the discriminator) current. */
    public void set_discriminator(DynAny d) throws TypeMismatch {
        comps[0].assign(d);
        index = component_count() - 1;
    }

    public void set_to_default_member() throws TypeMismatch {
        unlabelled(true);
    }

    public void set_to_no_active_member() throws TypeMismatch {
        unlabelled(false);
    }

    /**
     * Sets the discriminator to a value of no explicit label; TypeMismatch when there is no such
     * value, or without a default member for it, or with one for no member.
     */
    private void unlabelled(boolean dflt) throws TypeMismatch {
        try {
            // With dflt true, a union lacking a default member (default_index() < 0) throws. With
            // dflt false, a union having one throws. For example, set_to_default_member with
            // default_index -1 gives true == true, so TypeMismatch.
            if (real.default_index() < 0 == dflt)
                throw new TypeMismatch();
            TypeCode dt = real.discriminator_type();
            int k = realType(dt).kind().value();
            // Sets the number of candidates to try: 2 for boolean, every enumerator for an enum,
            // and otherwise one more than the member count. A union can then label at most
            // member_count() of the values 0..member_count(), so one is always free. For example,
            // labels 0, 1 and 2 on a long lead to trying 0, 1, 2 and 3, and 3 is picked.
            int n = k == TCKind._tk_boolean ? 2 : k == TCKind._tk_enum ? realType(dt).member_count() : real.member_count() + 1;
            for (int c = 0; c < n; c++) {
                // Each candidate is written with the primitive matching the discriminator kind and
                // read back as an Any of type dt, so both sides of the comparison have the same
                // encoding.
                OutputStream o = orb.create_output_stream();
                if (k == TCKind._tk_boolean)
                    o.write_boolean(c == 1);
                else if (k == TCKind._tk_char)
                    o.write_char((char) c);
                else if (k == TCKind._tk_wchar)
                    o.write_wchar((char) c);
                else if (k == TCKind._tk_short || k == TCKind._tk_ushort)
                    o.write_short((short) c);
                else if (k == TCKind._tk_longlong || k == TCKind._tk_ulonglong)
                    o.write_longlong(c);
                else
                    o.write_long(c);
                Any a = orb.create_any();
                a.read_value(o.create_input_stream(), dt);
                byte[] d = bytes(a);
                boolean used = false;
                // The default member's own label is left out of the check. used becomes true if
                // any other label matches the candidate's bytes.
                for (int i = 0; i < real.member_count(); i++)
                    used |= i != real.default_index() && Arrays.equals(bytes(real.member_label(i)), d);
                // Takes the first unused value: it is read into the discriminator, sync(null)
                // runs, and index 0 makes the discriminator current.
                if (!used) {
                    ((DynAnyImpl) comps[0]).read(a.create_input_stream());
                    sync(null);
                    index = 0;
                    return;
                }
            }
        } catch (BadKind | Bounds e) {
            throw bad(this, e);
        }
        // Reached when every candidate is labelled, such as a boolean discriminator with cases for
        // both true and false.
        throw new TypeMismatch();
    }

    public boolean has_no_active_member() {
        return component_count() == 1;
    }

    public TCKind discriminator_kind() {
        return comps[0].type().kind();
    }

    public DynAny member() throws InvalidValue {
        if (has_no_active_member())
            throw new InvalidValue();
        // Index 1 is the active member whenever there is one.
        return comps[1];
    }

    public String member_name() throws InvalidValue {
        // Called only so that it throws InvalidValue when no member is active.
        member();
        try {
            return real.member_name(member);
        } catch (BadKind | Bounds e) {
            throw bad(this, e);
        }
    }

    public TCKind member_kind() throws InvalidValue {
        return member().type().kind();
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/DynamicAny/DynUnion:1.0" };
    }
}
