package com.ibm.rmi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;

/**
 * Serves the requests that a transport receives.
 */
public interface RequestHandler {
    /**
     * Serves one request; the result is the response to that request.
     */
    ServerResponse process(ServerRequest request);

    /** Null when the object is here; its forward reference otherwise. */
    IOR locate(ObjectKey key);
}
