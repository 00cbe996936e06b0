package com.ibm.CORBA.iiop;

/**
 * A request being written by a client: a GIOP Request message.
 */
public interface ClientRequest {
}
