package com.ibm.CORBA.transport;

/**
 * A transport that owns a connection table.
 */
public interface Transport {
}
