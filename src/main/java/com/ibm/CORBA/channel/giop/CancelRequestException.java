package com.ibm.CORBA.channel.giop;

/**
 * A GIOP channel plug-in cancels the message being written.
 */
public class CancelRequestException extends Exception {
    public CancelRequestException(String message) {
        super(message);
    }
}
