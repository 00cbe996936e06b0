package com.ibm.jtc.orb.iiop;

import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.IIOPReader;
import com.ibm.rmi.iiop.Message;

/**
 * Reads a received GIOP message: the GIOP header, the message header (GIOP 1.2 only), and then,
 * as a stream, its body.
 */
public class IIOPInputHandler extends CDRInputStream implements IIOPReader {
    protected final MessageHandler handler;
    protected final Message message;

    public IIOPInputHandler(MessageHandler handler) {
        super(handler.getOrb(), handler.getBytes(), handler.getBytes().length);
        this.handler = handler;
        // Bit 0 of the flags octet sets the byte order; it must be set before anything multi-byte
        // is read.
        setLittleEndian((buf[6] & 1) != 0);
        // Bytes 4 and 5 are the GIOP major and minor version, and byte 7 is the message type.
        message = Message.read(this, buf[4], buf[5], buf[7]);
        // The body starts on an 8-byte boundary; an empty body is not aligned past the end.
        if (index < count) {
            align(8);
        }
    }

    public Message getMessage() {
        return message;
    }

    public byte[] getMessageBytes() {
        return buf;
    }
}
