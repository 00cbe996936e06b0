package com.ibm.CORBA.iiop;

/**
 * A request received by a server; each is a com.ibm.rmi.iiop.ServerRequestReader.
 */
public interface ServerRequest {
}
