package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * A received request: its header, its arguments (it is an input stream) and the replies to it.
 */
public interface ServerRequestReader extends ServerRequest, Request, ResponseHandler {
    /**
     * The response that reports e for this request.
     */
    ServerResponse createSystemExceptionResponse(SystemException e);

    /**
     * The response that forwards this request to ior.
     */
    ServerResponse createLocationForward(IOR ior);
}
