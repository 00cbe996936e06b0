package com.ibm.CORBA.iiop;

/**
 * The header of a GIOP Request message.
 */
public interface RequestMessage {
}
