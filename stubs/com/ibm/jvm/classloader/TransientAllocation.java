/*
 * Stand-in for the JVM vendor's com.ibm.jvm.classloader.TransientAllocation marker interface,
 * which the vendor's runtime supplies. It marks classes whose instances are short-lived.
 */
package com.ibm.jvm.classloader;

public interface TransientAllocation {
}
