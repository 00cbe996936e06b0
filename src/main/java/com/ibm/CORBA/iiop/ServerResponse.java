package com.ibm.CORBA.iiop;

/**
 * A reply being written by a server.
 */
public interface ServerResponse {
    /** False when replace is false and a context with the same id is there already. */
    boolean setServiceContext(com.ibm.rmi.ServiceContext sc, boolean replace);

    /**
     * Looks up a context by its GIOP service context id.
     */
    ServiceContext getServiceContext(int id);
}
