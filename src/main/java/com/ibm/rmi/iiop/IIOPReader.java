package com.ibm.rmi.iiop;

/**
 * A reader of one received GIOP message.
 */
public interface IIOPReader {
    /**
     * The message header read from the received bytes.
     */
    Message getMessage();

    byte[] getMessageBytes();
}
