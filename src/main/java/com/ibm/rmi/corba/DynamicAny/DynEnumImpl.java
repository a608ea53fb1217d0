/*
 * Reads and sets an enum held in the inherited Any, either as its ordinal or as its label. Labels
 * are the member names of the TypeCode. Both setters check the ordinal against the member count
 * and rewrite the Any by streaming the ulong ordinal in.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.ORB;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynEnum;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;

/**
 * The DynEnum of an enum value.
 */
public class DynEnumImpl extends DynAnyImpl implements DynEnum {
    DynEnumImpl(ORB orb, TypeCode type, InputStream in, boolean component) {
        super(orb, type, in, component);
    }

    /** The label of the value, null for none. */
    private String label(int v) {
        try {
            // Valid ordinals run from 0 to member_count-1; for example, ordinal 1 of enum {RED,
            // GREEN} gives GREEN.
            return v >= 0 && v < real.member_count() ? real.member_name(v) : null;
        } catch (UserException e) {
            throw bad(this, e);
        }
    }

    public String get_as_string() {
        return label(get_as_ulong());
    }

    public void set_as_string(String s) throws InvalidValue {
        // Scans the labels until label returns null past the last member; an unknown name gives
        // InvalidValue.
        for (int i = 0; label(i) != null; i++)
            if (label(i).equals(s)) {
                set_as_ulong(i);
                return;
            }
        throw new InvalidValue();
    }

    public int get_as_ulong() {
        // An enum is encoded as its ulong ordinal, so one ulong read from the Any's stream gives
        // it.
        return value.create_input_stream().read_ulong();
    }

    public void set_as_ulong(int v) throws InvalidValue {
        if (label(v) == null)
            throw new InvalidValue();
        OutputStream o = orb.create_output_stream();
        o.write_ulong(v);
        // Reading with type() keeps the alias TypeCode on the Any.
        value.read_value(o.create_input_stream(), type());
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/DynamicAny/DynEnum:1.0" };
    }
}
