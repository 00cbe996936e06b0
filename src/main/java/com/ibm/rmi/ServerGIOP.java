package com.ibm.rmi;

/**
 * The server side of the GIOP layer.
 */
public interface ServerGIOP {
    /**
     * The handler that serves the requests this ORB receives.
     */
    RequestHandler getRequestHandler();
}
