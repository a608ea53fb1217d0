/*
 * Builds DynAny objects either from an Any's type and value or from a bare TypeCode holding a
 * default value. Both public entry points go through one private method that rejects unsupported
 * kinds and passes the rest to `DynAnyImpl.make`.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactory;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;

/**
 * The DynamicAny::DynAnyFactory registered as "DynAnyFactory".
 */
public class DynAnyFactoryImpl extends LocalObject implements DynAnyFactory {
    /**
     * Every created DynAny uses this ORB to make its Anys and CDR streams.
     */
    private final com.ibm.rmi.corba.ORB orb;

    public DynAnyFactoryImpl(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    public DynAny create_dyn_any(Any value) throws InconsistentTypeCode {
        return create(value.type(), value);
    }

    public DynAny create_dyn_any_from_type_code(TypeCode type) throws InconsistentTypeCode {
        return create(type, null);
    }

    /** A DynAny of the type holding the value of the Any, or the default value when it is null. */
    private DynAny create(TypeCode type, Any value) throws InconsistentTypeCode {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "create:36", type);
        // Aliases are stripped first, so an alias of Principal is rejected like Principal itself.
        int kind = DynAnyImpl.realType(type).kind().value();
        if (kind == TCKind._tk_Principal || kind == TCKind._tk_native || kind == TCKind._tk_abstract_interface)
            throw new InconsistentTypeCode();
        // The value is read from a CDR input stream of the Any. Passing false marks a top-level
        // DynAny, so a missing stream gives a default value, never a null value type.
        DynAny d = DynAnyImpl.make(orb, type, value == null ? null : value.create_input_stream(), false);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "create:42");
        return d;
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/DynamicAny/DynAnyFactory:1.0" };
    }
}
