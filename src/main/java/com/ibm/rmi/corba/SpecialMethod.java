package com.ibm.rmi.corba;

/**
 * The operations every object answers itself: _is_a, _interface and _non_existent.
 */
public abstract class SpecialMethod {
    private static final SpecialMethod[] methods = { new IsA(), new GetInterface(), new NonExistent() };

    private static final String[] names = { "_is_a", "_interface", "_non_existent" };

    /** 0 is _is_a, 1 _interface, 2 _non_existent. */
    public static SpecialMethod getSpecialMethod(int index) {
        return methods[index];
    }

    /** The special method of the operation name, or null for an ordinary operation. */
    public static SpecialMethod getSpecialMethod(String operation) {
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(operation))
                return methods[i];
        if ("_not_existent".equals(operation))
            return methods[2];
        return null;
    }

    /** The repository ids the servant or stub object declares. */
    public static String[] ids(Object tie) {
        if (tie instanceof org.omg.PortableServer.Servant) {
            org.omg.PortableServer.Servant s = (org.omg.PortableServer.Servant) tie;
            return s._all_interfaces(null, null);
        }
        if (tie instanceof org.omg.CORBA.portable.ObjectImpl)
            return ((org.omg.CORBA.portable.ObjectImpl) tie)._ids();
        return new String[0];
    }
}
