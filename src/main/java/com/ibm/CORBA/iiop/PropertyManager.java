package com.ibm.CORBA.iiop;

/**
 * Owns a set of ORB property names, for ORB.getProperty and ORB.setProperty.
 */
public interface PropertyManager {
    String getProperty(String name);

    boolean setProperty(String name, String value);
}
