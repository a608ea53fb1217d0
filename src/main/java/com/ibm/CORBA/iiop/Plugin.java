package com.ibm.CORBA.iiop;

/**
 * Marks a class loaded by the plugin registry from com.ibm.CORBA.ORBPluginClass.&lt;class&gt;.
 */
public interface Plugin {
}
