/*
 * Builds and parses GIOP 1.2 message headers for every message type except replies. create picks
 * ReplyMessage for Reply and LocateReply types, so read and toBytes reach the right header layout
 * by virtual dispatch. writeHeader and readHeader handle the same fields in the same order, each
 * chosen by type. toBytes puts the 12-byte GIOP header, the message header, padding and the body
 * together, then fills in the size. dumpMessageIfTracing copies the raw buffers into one byte
 * array only when comm trace is on.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.iiop.ServiceContextList;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

/**
 * A GIOP 1.2 message header: Request, LocateRequest, CancelRequest, CloseConnection or
 * MessageError (replies are ReplyMessages). A Request header is the Request that client
 * interceptors see.
 */
public class Message implements com.ibm.CORBA.iiop.Message, RequestMessage, Request {
    /**
     * Indexed by type in dumpMessageIfTracing, in GIOP message type order: 0 Request through 7
     * Fragment.
     */
    private static final String[] NAMES = {"Request", "Reply", "CancelRequest", "LocateRequest", "LocateReply",
        "CloseConnection", "MessageError", "Fragment"};

    final int type;
    /**
     * Defaults for messages built here; read overwrites both with the received version.
     */
    byte major = 1;
    byte minor = 2;
    int requestId;
    boolean responseExpected;
    ObjectKey key;
    String operation;
    final ServiceContextList contexts = new ServiceContextList();

    Message(int type) {
        this.type = type;
    }

    static Message create(int type) {
        return type == REPLY || type == LOCATE_REPLY ? new ReplyMessage(type) : new Message(type);
    }

    /** The header of a received message, after its 12-byte GIOP header; read for GIOP 1.2 only. */
    public static Message read(CDRInputStream in, byte major, byte minor, int type) {
        Message m = create(type);
        m.major = major;
        m.minor = minor;
        // Skips the GIOP header: 4 magic bytes, 2 version bytes, flags, type and a 4-byte size.
        in.index = 12;
        // For any other version the header fields keep their defaults: request id 0, no key, no
        // operation.
        if (major == 1 && minor == 2) {
            m.readHeader(in);
        }
        return m;
    }

    public int getType() {
        return type;
    }

    public byte getGIOPMajor() {
        return major;
    }

    public byte getGIOPMinor() {
        return minor;
    }

    public int getRequestId() {
        return requestId;
    }

    public boolean isResponseExpected() {
        return responseExpected;
    }

    public ObjectKey getObjectKey() {
        return key;
    }

    public String getOperation() {
        return operation;
    }

    public ServiceContextList getServiceContexts() {
        return contexts;
    }

    public com.ibm.CORBA.iiop.ServiceContext getServiceContext(int id) {
        return contexts.get(id);
    }

    public boolean isConnectionless() {
        return false;
    }

    public ObjectKey getObjectKeyObject() {
        return key;
    }

    public byte[] getAdapterId() {
        return key.getPOAName();
    }

    void writeHeader(CDROutputStream out) {
        if (type == REQUEST || type == LOCATE_REQUEST || type == CANCEL_REQUEST) {
            out.write_ulong(requestId);
        }
        if (type == REQUEST) {
            // Response flags octet plus 3 reserved bytes; readHeader tests only bit 0, so 3 and 1
            // both read back as true.
            out.write_octet((byte) (responseExpected ? 3 : 0));
            out.write_octet_array(new byte[3], 0, 3);
        }
        if (type == REQUEST || type == LOCATE_REQUEST) {
            // Addressing disposition 0 (KeyAddr): the target is the object key as a
            // length-prefixed octet sequence.
            out.write_short((short) 0); // KeyAddr
            byte[] k = key.getKey();
            out.write_ulong(k.length);
            out.write_octet_array(k, 0, k.length);
        }
        if (type == REQUEST) {
            out.write_string(operation);
            contexts.write(out);
        }
    }

    void readHeader(CDRInputStream in) {
        if (type == REQUEST || type == LOCATE_REQUEST || type == CANCEL_REQUEST) {
            requestId = in.read_ulong();
        }
        if (type == REQUEST) {
            responseExpected = (in.read_octet() & 1) != 0;
            in.read_octet_array(new byte[3], 0, 3);
        }
        if (type == REQUEST || type == LOCATE_REQUEST) {
            // Any other disposition is rejected with MARSHAL, completed NO, before the key is
            // read.
            if (in.read_short() != 0) {
                throw new MARSHAL("only KeyAddr targets are supported", 0, CompletionStatus.COMPLETED_NO);
            }
            // The array is sized by the length read from the stream.
            byte[] k = new byte[in.read_ulong()];
            in.read_octet_array(k, 0, k.length);
            key = new ObjectKey(k);
        }
        if (type == REQUEST) {
            operation = in.read_string();
            contexts.read(in);
        }
    }

    /** The whole message: GIOP header, message header, and the body aligned on 8. */
    byte[] toBytes(CDROutputStream body) {
        CDROutputStream out = new CDROutputStream(body.orb);
        // Flags byte 0 marks the message big-endian, which matches the ByteBuffer that patches the
        // size below.
        out.write_octet_array(new byte[] {'G', 'I', 'O', 'P', major, minor, 0, (byte) type}, 0, 8);
        // Placeholder for the message size, which is only known once the whole message has been
        // written.
        out.write_ulong(0);
        writeHeader(out);
        // With an empty body no padding is added, so the message ends right after its header.
        if (body.size() > 0) {
            // -size & 7 is the count of bytes up to the next multiple of 8: a 61-byte header gives
            // 3, and 64 gives 0.
            out.write_octet_array(new byte[-out.size() & 7], 0, -out.size() & 7);
            out.write_octet_array(body.buf, 0, body.size());
        }
        byte[] b = out.toByteArray();
        // The size excludes the GIOP header: a 100-byte message stores 88 at offset 8.
        ByteBuffer.wrap(b).putInt(8, b.length - 12);
        return b;
    }

    /** With the ORB's comm trace on: type, request id and size of the message, then its bytes. */
    public void dumpMessageIfTracing(ORB orb, WsByteBuffer[] buffers, TransportConnection connection) {
        if (orb.CommTraceIsEnabled()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (WsByteBuffer wb : buffers) {
                // Reading from a duplicate leaves the position and limit of each caller's buffer
                // unchanged.
                ByteBuffer bb = wb.getWrappedByteBuffer().duplicate();
                byte[] part = new byte[bb.remaining()];
                bb.get(part);
                b.write(part, 0, part.length);
            }
            com.ibm.rmi.ras.Trace.dump("GIOP " + NAMES[type] + " request id " + requestId + " size " + b.size()
                                       + " on " + connection, b.toByteArray());
        }
    }
}
