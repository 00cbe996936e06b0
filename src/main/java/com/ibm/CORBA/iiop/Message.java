package com.ibm.CORBA.iiop;

/**
 * A GIOP message header.
 */
public interface Message {
    int getType();

    byte getGIOPMajor();

    byte getGIOPMinor();
}
