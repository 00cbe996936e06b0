package com.ibm.CORBA.channel.giop;

import java.io.IOException;

/**
 * A GIOP channel plug-in cancels the message being written.
 */
public class CancelRequestException extends IOException {
    /**
     * Being an IOException, it passes through write paths that declare IOException.
     */
    public CancelRequestException(String message) {
        super(message);
    }
}
