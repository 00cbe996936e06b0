package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

/**
 * Stand-in for the TCP channel's write context: buffers to write, written blocking or queued.
 */
public interface TCPWriteRequestContext {
    void setBuffers(WsByteBuffer[] buffers);

    /** Writes at least numBytes of the buffers; returns the bytes written. */
    long write(long numBytes, int timeout) throws IOException;

    /**
     * Writes now and returns the connection, or queues the write (always when forceQueue) and
     * returns null; the callback then hears of it.
     */
    VirtualConnection write(long numBytes, TCPWriteCompletedCallback callback, boolean forceQueue, int timeout);
}
