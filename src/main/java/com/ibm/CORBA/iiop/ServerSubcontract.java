package com.ibm.CORBA.iiop;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;

/**
 * Serves the object keys that carry its subcontract id.
 */
public interface ServerSubcontract {
    Object getServant(ObjectKey key);

    ServerResponse dispatch(ServerRequest request);

    /** Null when the object is here (OBJECT_NOT_EXIST when it has no servant); a forward reference otherwise. */
    default IOR locate(ObjectKey key) {
        // Only checks for a servant. This default never returns a forward reference.
        if (getServant(key) == null) {
            throw new OBJECT_NOT_EXIST(key.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
        return null;
    }

    boolean isServantSupported();
}
