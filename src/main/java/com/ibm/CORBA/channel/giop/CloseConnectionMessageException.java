package com.ibm.CORBA.channel.giop;

import java.io.IOException;

/**
 * A GIOP channel plug-in closes the connection instead of writing the message.
 */
public class CloseConnectionMessageException extends IOException {
    /**
     * Being an IOException, it passes through write paths that declare IOException.
     */
    public CloseConnectionMessageException(String message) {
        super(message);
    }
}
