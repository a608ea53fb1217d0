package com.ibm.CORBA.iiop;

/**
 * Runs the ORB initializers and the portable interceptors.
 */
public interface InterceptorManager {
}
