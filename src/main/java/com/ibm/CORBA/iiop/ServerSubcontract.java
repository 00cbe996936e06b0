package com.ibm.CORBA.iiop;

/**
 * Serves the object keys that carry its subcontract id.
 */
public interface ServerSubcontract {
    Object getServant(ObjectKey key);

    ServerResponse dispatch(ServerRequest request);

    /** Null when the object is here; the forward reference otherwise. */
    IOR locate(ObjectKey key);

    boolean isServantSupported();
}
