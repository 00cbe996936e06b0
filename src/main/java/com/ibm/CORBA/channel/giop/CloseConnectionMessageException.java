package com.ibm.CORBA.channel.giop;

/**
 * A GIOP channel plug-in closes the connection instead of writing the message.
 */
public class CloseConnectionMessageException extends Exception {
    public CloseConnectionMessageException(String message) {
        super(message);
    }
}
