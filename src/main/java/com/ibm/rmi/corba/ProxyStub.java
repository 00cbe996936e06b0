package com.ibm.rmi.corba;

/**
 * Marks a stub that never gets a proxy servant in a colocated call.
 */
public interface ProxyStub {
}
