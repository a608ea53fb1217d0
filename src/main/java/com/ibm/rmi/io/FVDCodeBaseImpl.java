/*
 * Answers a partner's SendingContext::CodeBase queries from the classes this VM can load. Every
 * query first turns a repository id into a class with classOf, which throws BAD_PARAM when none
 * loads. meta describes the class's serialized fields, using bases for its base value and the
 * value handler for repository ids and custom marshaling. The plural methods apply the single form
 * to each id in order.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.util.Utility;

import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.AttributeDescription;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Initializer;
import org.omg.CORBA.OperationDescription;
import org.omg.CORBA.Repository;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;
import org.omg.CORBA.ValueMember;
import org.omg.SendingContext.CodeBaseOperations;

/**
 * The SendingContext::CodeBase this ORB gives its partners: codebases, base classes and value
 * descriptions of the classes that repository ids name.
 */
public class FVDCodeBaseImpl implements CodeBaseOperations {
    /**
     * One value handler shared by all instances, for RMI repository ids and the custom-marshaling
     * test.
     */
    private static final ValueHandler vh = Util.createValueHandler();
    /** The TCKinds of the primitive field type codes in PRIMITIVES. */
    private static final String PRIMITIVES = "BCDFIJSZ";
    /**
     * Parallel to PRIMITIVES: a letter's index there picks the kind here, e.g. 'I' at index 4
     * gives _tk_long.
     */
    private static final int[] KINDS = { TCKind._tk_octet, TCKind._tk_wchar, TCKind._tk_double,
        TCKind._tk_float, TCKind._tk_long, TCKind._tk_longlong, TCKind._tk_short, TCKind._tk_boolean };

    private static final TypeCode NO_BASE = TypeCodeImpl.get_primitive_tc(TCKind.tk_null);

    private short partnerMajor = -1;
    private short partnerMinor = -1;
    private short partnerExtended = -1;

    public void setPartnerVersion(short major, short minor, short extended) {
        partnerMajor = major;
        partnerMinor = minor;
        partnerExtended = extended;
    }

    /** There is no interface repository: the nil reference. */
    public Repository get_ir() {
        return null;
    }

    /** The codebase of the class, "" when it has none. */
    public String implementation(String x) {
        String codebase = Util.getCodebase(classOf(x));
        return codebase == null ? "" : codebase;
    }

    public String implementationx(String x) {
        return implementation(x);
    }

    public String[] implementations(String[] x) {
        String[] urls = new String[x.length];
        for (int i = 0; i < x.length; i++)
            urls[i] = implementation(x[i]);
        return urls;
    }

    /** The description of the class: its serializable fields as members, no operations. */
    public FullValueDescription meta(String x) {
        Class c = classOf(x);
        // lookupAny describes a class whether or not it is serializable; its fields are the
        // serialized ones.
        ObjectStreamField[] fields = ObjectStreamClass.lookupAny(c).getFields();
        ValueMember[] members = new ValueMember[fields.length];
        for (int i = 0; i < fields.length; i++) {
            ObjectStreamField f = fields[i];
            Class type = f.getType();
            String id = f.isPrimitive() ? "" : vh.getRMIRepositoryID(type);
            // For example, a double field has type code 'D' at index 2, giving tk_double. A
            // reference field gets a tk_value code that names its type but has no members and no
            // base.
            TypeCode tc = f.isPrimitive()
                ? TypeCodeImpl.get_primitive_tc(TCKind.from_int(KINDS[PRIMITIVES.indexOf(f.getTypeCode())]))
                : new TypeCodeImpl(null, TCKind._tk_value, id, nameOf(type), (short) 0, NO_BASE, new ValueMember[0]);
            short access = 0;
            try {
                // getDeclaredField looks only in this class, so access is 1 only for a public
                // field declared here.
                access = (short) (Modifier.isPublic(c.getDeclaredField(f.getName()).getModifiers()) ? 1 : 0);
            } catch (NoSuchFieldException e) {
                // A serialPersistentFields entry with no field: private.
            }
            members[i] = new ValueMember(f.getName(), id, x, "1.0", tc, null, access);
        }
        boolean custom = vh.isCustomMarshaled(c);
        String[] bases = bases(x);
        String[] none = new String[0];
        // The value is non-truncatable and abstract only for an interface. Its base value is the
        // first id from bases, or "" when there is none. Its type code's modifier is 1 when custom
        // marshaled, else 0.
        return new FullValueDescription(nameOf(c), x, c.isInterface(), custom, "", "1.0",
                new OperationDescription[0], new AttributeDescription[0], members, new Initializer[0],
                none, none, false, bases.length > 0 ? bases[0] : "",
                new TypeCodeImpl(null, TCKind._tk_value, x, nameOf(c), (short) (custom ? 1 : 0), NO_BASE, members));
    }

    public FullValueDescription[] metas(String[] x) {
        FullValueDescription[] fvds = new FullValueDescription[x.length];
        for (int i = 0; i < x.length; i++)
            fvds[i] = meta(x[i]);
        return fvds;
    }

    /** The RMI repository ids of the serializable superclasses, the nearest first. */
    public String[] bases(String x) {
        ArrayList list = new ArrayList();
        // For C extends B extends A implements Serializable, the walk gives B then A and stops at
        // Object. A non-serializable superclass ends the walk even if serializable classes lie
        // above it.
        for (Class c = classOf(x).getSuperclass(); c != null && Serializable.class.isAssignableFrom(c); c = c.getSuperclass())
            list.add(vh.getRMIRepositoryID(c));
        return (String[]) list.toArray(new String[list.size()]);
    }

    private static String nameOf(Class c) {
        // Keeps the text after the last dot, e.g. "a.b.Outer$In" gives "Outer$In". A name with no
        // dot is kept whole, since lastIndexOf gives -1.
        return c.getName().substring(c.getName().lastIndexOf('.') + 1);
    }

    /**
     * The class an IDL: or RMI: repository id names, its \Uxxxx escapes (such as \U0024 for $)
     * decoded; BAD_PARAM when there is none.
     */
    private Class classOf(String id) {
        String name = Utility.classNameOf(id);
        try {
            if (name != null) {
                StringBuffer sb = new StringBuffer(name);
                for (int i; (i = sb.indexOf("\\U")) >= 0;)
                    sb.replace(i, i + 6, String.valueOf((char) Integer.parseInt(sb.substring(i + 2, i + 6), 16)));
                return Util.loadClass(sb.toString(), null, null);
            }
        } catch (ClassNotFoundException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "classOf:1", e);
        }
        // Reached when the id names no class or the class fails to load.
        throw new BAD_PARAM("No class for repository id " + id, 1229124152, CompletionStatus.COMPLETED_NO);
    }
}
