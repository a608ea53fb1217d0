package com.ibm.rmi.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Runs a call made on a proxy servant on the real servant.
 */
public class ProxyUtil {
    /** Calls the method on the target with the ORB's privileges; the target's exceptions pass through. */
    public static Object invokeWithPrivilege(com.ibm.CORBA.iiop.ORB orb, final Method method,
            final Object[] args, final Object target) throws Throwable {
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    return method.invoke(target, args);
                }
            });
        } catch (PrivilegedActionException e) {
            Throwable cause = e.getException();
            if (cause instanceof InvocationTargetException)
                throw ((InvocationTargetException) cause).getTargetException();
            throw cause;
        }
    }

    /**
     * Calls the method of the same name and parameter types on a target whose classes came from
     * another class loader: arguments go across as copies of the target loader's classes, and the
     * result comes back as a copy of the proxy's.
     */
    public static Object invokeWithClassLoaders(com.ibm.CORBA.iiop.ORB orb, Method method,
            Object[] args, Object target, Object proxy) throws Throwable {
        Class[] types = method.getParameterTypes();
        ClassLoader loader = target.getClass().getClassLoader();
        for (int i = 0; i < types.length; i++)
            types[i] = types[i].isPrimitive() ? types[i] : Class.forName(types[i].getName(), false, loader);
        Method targetMethod = target.getClass().getMethod(method.getName(), types);
        Object result = invokeWithPrivilege(orb, targetMethod, (Object[]) copy(args, loader), target);
        return copy(result, proxy.getClass().getClassLoader());
    }

    /** A copy made by serialization, its classes resolved in the loader. */
    private static Object copy(Object o, final ClassLoader loader) throws Exception {
        if (o == null)
            return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            protected Class resolveClass(ObjectStreamClass desc) throws ClassNotFoundException {
                return Class.forName(desc.getName(), false, loader);
            }
        }.readObject();
    }
}
