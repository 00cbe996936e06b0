/*
 * Numbers the seven GIOP message types 0 to 6 and exposes a header's type and protocol version.
 */
package com.ibm.CORBA.iiop;

/**
 * A GIOP message header.
 */
public interface Message {
    int REQUEST = 0, REPLY = 1, CANCEL_REQUEST = 2, LOCATE_REQUEST = 3, LOCATE_REPLY = 4, CLOSE_CONNECTION = 5,
        MESSAGE_ERROR = 6;

    int getType();

    byte getGIOPMajor();

    byte getGIOPMinor();
}
