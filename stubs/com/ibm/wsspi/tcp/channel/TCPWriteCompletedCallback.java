package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

/**
 * Stand-in for the TCP channel's callback of a queued write.
 */
public interface TCPWriteCompletedCallback {
    void complete(VirtualConnection vc, TCPWriteRequestContext wsc);

    void error(VirtualConnection vc, TCPWriteRequestContext wsc, IOException e);
}
