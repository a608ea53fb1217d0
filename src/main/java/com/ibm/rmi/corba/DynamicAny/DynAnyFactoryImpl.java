package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactory;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;

/**
 * The DynamicAny::DynAnyFactory registered as "DynAnyFactory".
 */
public class DynAnyFactoryImpl extends LocalObject implements DynAnyFactory {
    private final com.ibm.rmi.corba.ORB orb;

    public DynAnyFactoryImpl(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    public DynAny create_dyn_any(Any value) throws InconsistentTypeCode {
        throw new NO_IMPLEMENT("create_dyn_any not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public DynAny create_dyn_any_from_type_code(TypeCode type) throws InconsistentTypeCode {
        throw new NO_IMPLEMENT("create_dyn_any_from_type_code not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/DynamicAny/DynAnyFactory:1.0" };
    }
}
