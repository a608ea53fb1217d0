/*
 * Stand-in for the JVM vendor's com.ibm.jvm.Constants, which the vendor's runtime supplies.
 * Only the constant the ORB reads is here.
 */
package com.ibm.jvm;

public class Constants {
    /** The name of the ORB properties file looked for in java.home/lib and user.home. */
    public static final String orb_properties = "orb.properties";
}
