package com.ibm.CORBA.iiop;

/**
 * The reply a client reads: a GIOP Reply message.
 */
public interface ClientResponse {
}
