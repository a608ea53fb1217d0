package com.ibm.rmi.util;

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
     * another class loader: arguments and the result are copied across with the ORB's
     * object copying (javax.rmi.CORBA.Util.copyObject).
     */
    public static Object invokeWithClassLoaders(com.ibm.CORBA.iiop.ORB orb, Method method,
            Object[] args, Object target, Object proxy) throws Throwable {
        Class[] types = method.getParameterTypes();
        Class[] targetTypes = new Class[types.length];
        ClassLoader loader = target.getClass().getClassLoader();
        for (int i = 0; i < types.length; i++)
            targetTypes[i] = types[i].isPrimitive() ? types[i] : Class.forName(types[i].getName(), false, loader);
        Method targetMethod = target.getClass().getMethod(method.getName(), targetTypes);
        Object[] copied = args == null ? null : javax.rmi.CORBA.Util.copyObjects(args, orb);
        Object result = invokeWithPrivilege(orb, targetMethod, copied, target);
        return result == null ? null : javax.rmi.CORBA.Util.copyObject(result, orb);
    }
}
