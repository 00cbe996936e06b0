package com.ibm.CORBA.iiop;

/**
 * Public type of a GIOP message being written.
 */
public interface IIOPOutputStream {
}
