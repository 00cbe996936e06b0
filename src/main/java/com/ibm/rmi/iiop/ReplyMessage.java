/*
 * Reply and LocateReply headers: the request id, then the status, with service contexts only for a
 * Reply. writeHeader and readHeader keep this order, so each reads what the other writes.
 */
package com.ibm.rmi.iiop;

/**
 * A GIOP 1.2 Reply or LocateReply header.
 */
public class ReplyMessage extends Message {
    /** Reply status, or locate status. */
    int status;

    ReplyMessage(int type) {
        super(type);
    }

    public int getStatus() {
        return status;
    }

    void writeHeader(CDROutputStream out) {
        out.write_ulong(requestId);
        out.write_ulong(status);
        if (type == REPLY) {
            contexts.write(out);
        }
    }

    void readHeader(CDRInputStream in) {
        requestId = in.read_ulong();
        status = in.read_ulong();
        if (type == REPLY) {
            contexts.read(in);
        }
    }
}
