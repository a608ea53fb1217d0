package com.ibm.CORBA.iiop;

/**
 * Workload management plugin; found by ORB.getWLMPlugin.
 */
public interface WLMPlugin extends Plugin {
}
