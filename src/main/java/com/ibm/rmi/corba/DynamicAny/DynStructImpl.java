/*
 * Exposes a struct or exception value through DynStruct by passing member queries to the inherited
 * valuePairs and dynPairs, which return name/Any and name/DynAny pairs.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.ORB;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.DynamicAny.DynStruct;
import org.omg.DynamicAny.NameDynAnyPair;
import org.omg.DynamicAny.NameValuePair;

/**
 * The DynStruct of a struct or exception.
 */
public class DynStructImpl extends DynMembersImpl implements DynStruct {
    DynStructImpl(ORB orb, TypeCode type, InputStream in, boolean component) {
        super(orb, type, in, component);
    }

    public NameValuePair[] get_members() {
        return valuePairs();
    }

    public NameDynAnyPair[] get_members_as_dyn_any() {
        return dynPairs();
    }

    public String[] _ids() {
        // The single repository id this object reports.
        return new String[] { "IDL:omg.org/DynamicAny/DynStruct:1.0" };
    }
}
