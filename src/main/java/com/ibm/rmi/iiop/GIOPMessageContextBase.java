package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContextList;
import com.ibm.rmi.channel.giop.MessageWriter;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One GIOP message: the bytes of a received one, or the stream of one being sent.
 */
public class GIOPMessageContextBase implements GIOPMessageContext {
    private byte[] bytes;
    /**
     * Exactly one of bytes and out is set; getMessage, getServiceContexts and the IOR getters need
     * out.
     */
    private final IIOPOutputStream out;

    public GIOPMessageContextBase(byte[] bytes) {
        this.bytes = bytes;
        out = null;
    }

    public GIOPMessageContextBase(IIOPOutputStream out) {
        this.out = out;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getType() {
        // Byte 7 of a GIOP header is the message type.
        return out != null ? out.message.type : bytes[7];
    }

    public com.ibm.CORBA.iiop.Message getMessage() {
        return out.message;
    }

    public ServiceContextList getServiceContexts() {
        return out.message.contexts;
    }

    public IOR getCurrentIOR() {
        return out.ior;
    }

    public IOR getInitialIOR() {
        return out.ior;
    }

    public Object getRequestIdToken() {
        return getRequestId();
    }

    /** The request id that follows the GIOP header of a Request, Reply or Locate message. */
    public int getRequestId() {
        // Offset 12 is just after the 12-byte header, where the request id sits in GIOP 1.2.
        return out != null ? out.message.requestId : getInt(bytes, 12);
    }

    /** The int at index of a message, in the byte order its GIOP header gives. */
    private static int getInt(byte[] b, int index) {
        // Bit 0 of header byte 6, the flags, set means little-endian.
        return ByteBuffer.wrap(b).order((b[6] & 1) != 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).getInt(index);
    }

    /** The length of the message whose 12-byte GIOP header b starts with; -1 when b is no GIOP header. */
    public static int messageLength(byte[] b) {
        // Offset 8 holds the body size, which leaves out the header: a size of 100 gives 112. b
        // needs at least 12 bytes.
        return b[0] == 'G' && b[1] == 'I' && b[2] == 'O' && b[3] == 'P' ? 12 + getInt(b, 8) : -1;
    }

    public boolean isResponseExpected() {
        // Byte 16 holds the response flags of a GIOP 1.2 Request; bit 0 set means a reply is
        // expected.
        return out != null ? out.message.responseExpected : (bytes[16] & 1) != 0;
    }

    /** Values need no codebase here. */
    public byte[] getSendingContextBytes() {
        return null;
    }

    public void release() {
        // After release, the getters that read bytes may not be used.
        bytes = null;
    }

    public long write(MessageWriter writer, int timeout) throws IOException {
        // The header is marshalled here, so service contexts set before the write are included.
        byte[] b = out.toMessageBytes();
        return writer.write(out.message, new WsByteBuffer[] {new WsByteBuffer(ByteBuffer.wrap(b))}, b.length, timeout);
    }

    public VirtualConnection write(MessageWriter writer, GIOPWriteCompletedCallback callback, boolean async, int timeout)
        throws IOException {
        byte[] b = out.toMessageBytes();
        return writer.write(out.message, new WsByteBuffer[] {new WsByteBuffer(ByteBuffer.wrap(b))}, b.length, callback,
                            async, timeout);
    }
}
