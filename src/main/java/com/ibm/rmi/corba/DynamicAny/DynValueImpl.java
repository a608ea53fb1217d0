package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.ORB;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.DynamicAny.DynValue;
import org.omg.DynamicAny.NameDynAnyPair;
import org.omg.DynamicAny.NameValuePair;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * The DynValue of a value type: its members are those of its concrete bases first; it may be null.
 */
public class DynValueImpl extends DynMembersImpl implements DynValue {
    DynValueImpl(ORB orb, TypeCode type, InputStream in, boolean component) {
        super(orb, type, in, component);
    }

    public NameValuePair[] get_members() throws InvalidValue {
        if (nullValue)
            throw new InvalidValue();
        return valuePairs();
    }

    public NameDynAnyPair[] get_members_as_dyn_any() throws InvalidValue {
        if (nullValue)
            throw new InvalidValue();
        return dynPairs();
    }

    /** A null value becomes a value with these members. */
    public void set_members(NameValuePair[] p) throws TypeMismatch, InvalidValue {
        set_to_value();
        super.set_members(p);
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/DynamicAny/DynValue:1.0" };
    }
}
