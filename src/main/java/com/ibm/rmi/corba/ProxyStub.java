package com.ibm.rmi.corba;

/**
 * Marks a dynamic stub; a call through one never gets a proxy servant.
 */
public interface ProxyStub {
}
