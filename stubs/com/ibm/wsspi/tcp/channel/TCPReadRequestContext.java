package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * Stand-in for the TCP channel's read context: one read request at a time, ending in its callback.
 */
public interface TCPReadRequestContext {
    /** The bytes of the last read. */
    WsByteBuffer getBuffer();

    /**
     * Reads at least numBytes, or returns the connection when that is done at once; null means the
     * callback will hear of it.
     */
    VirtualConnection read(long numBytes, TCPReadCompletedCallback callback, boolean forceQueue, int timeout);
}
