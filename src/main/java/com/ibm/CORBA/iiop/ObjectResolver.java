package com.ibm.CORBA.iiop;

/**
 * Given as com.ibm.CORBA.ObjectResolver in the ORB.init Properties; finds the servant of a user
 * key for objects made by ORB.register.
 */
public interface ObjectResolver {
    org.omg.CORBA.Object resolve(byte[] userKey);
}
