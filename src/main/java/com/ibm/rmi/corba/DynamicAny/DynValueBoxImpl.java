/*
 * Presents a boxed value type as a DynAny whose content is comps[0] and whose null state is the
 * inherited nullValue flag. Reads of a null box throw InvalidValue. Writes check the Any's type
 * against the box's content type, then call set_to_value and read the Any's stream into comps[0].
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.ORB;

import org.omg.CORBA.Any;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynValueBox;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * The DynValueBox of a boxed value; it may be null.
 */
public class DynValueBoxImpl extends DynAnyImpl implements DynValueBox {
    DynValueBoxImpl(ORB orb, TypeCode type, InputStream in, boolean component) {
        super(orb, type, in, component);
    }

    public Any get_boxed_value() throws InvalidValue {
        return get_boxed_value_as_dyn_any().to_any();
    }

    /** A null value becomes a value boxing this one. */
    public void set_boxed_value(Any a) throws TypeMismatch {
        try {
            // equivalent rather than equal, so a TypeCode differing only by aliases is accepted.
            if (!real.content_type().equivalent(a.type()))
                throw new TypeMismatch();
        } catch (BadKind e) {
            throw bad(this, e);
        }
        // Comes after the type check, so a mismatched Any leaves a null box null.
        set_to_value();
        ((DynAnyImpl) comps[0]).read(a.create_input_stream());
    }

    public DynAny get_boxed_value_as_dyn_any() throws InvalidValue {
        if (nullValue)
            throw new InvalidValue();
        return comps[0];
    }

    public void set_boxed_value_as_dyn_any(DynAny d) throws TypeMismatch {
        // Converts to an Any, so a DynAny argument goes through the same content-type check.
        set_boxed_value(d.to_any());
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/DynamicAny/DynValueBox:1.0" };
    }
}
