/*
 * Converts the fixed-point value kept in the inherited Any to and from decimal strings. set_value
 * truncates to the type's scale, checks the digit count, and stores the result by streaming it
 * into the Any.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.ORB;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.omg.CORBA.Any;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.DynamicAny.DynFixed;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * The DynFixed of a fixed-point value.
 */
public class DynFixedImpl extends DynAnyImpl implements DynFixed {
    DynFixedImpl(ORB orb, TypeCode type, InputStream in, boolean component) {
        super(orb, type, in, component);
    }

    public String get_value() {
        // toPlainString avoids exponent notation; for example, a value of 1.5E+3 prints as 1500.
        return value.extract_fixed().toPlainString();
    }

    /** False when fractional digits beyond the scale were dropped. */
    public boolean set_value(String s) throws TypeMismatch, InvalidValue {
        s = s.trim();
        // A trailing d or D, as written in IDL fixed literals, is accepted and dropped.
        if (s.endsWith("d") || s.endsWith("D"))
            s = s.substring(0, s.length() - 1);
        BigDecimal v;
        try {
            v = new BigDecimal(s);
        } catch (NumberFormatException e) {
            // A malformed number gives TypeMismatch rather than InvalidValue.
            throw new TypeMismatch();
        }
        try {
            // Truncates toward zero to the scale; with scale 2, 3.456 becomes 3.45 and the method
            // returns false. The unscaled digits must then fit: 123.45 (12345) fits fixed<5,2>,
            // but 1234.5 (123450) gives InvalidValue.
            BigDecimal t = v.setScale(real.fixed_scale(), RoundingMode.DOWN);
            if (t.unscaledValue().abs().toString().length() > real.fixed_digits())
                throw new InvalidValue();
            Any a = orb.create_any();
            a.insert_fixed(t, real);
            value.read_value(a.create_input_stream(), type());
            return t.compareTo(v) == 0;
        } catch (BadKind e) {
            throw bad(this, e);
        }
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/DynamicAny/DynFixed:1.0" };
    }
}
