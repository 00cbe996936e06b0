package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.channel.orb.CallLink;

import java.io.IOException;

/**
 * A GIOP channel connection as its call link sees it.
 */
public interface GIOPConnectionContext {
    /**
     * The local name and port and the remote host and port identify the two ends of this one
     * connection.
     */
    String getLocalHostName();

    int getLocalPort();

    String getRemoteHost();

    int getRemotePort();

    /** Writes one message, blocking; returns the bytes written. */
    long writeMessage(CallLink link, GIOPMessageContext msgCtx, int timeout) throws IOException;

    /** The request with this id is over. */
    void finishRequest(int requestId);

    /** Answers the request with a system exception reply for e. */
    void sendExceptionResponse(Exception e, GIOPMessageContext request, int timeout) throws IOException;

    /** Closes the connection once; e is why, or null. */
    void closeConnection(Exception e);
}
