package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

/**
 * Stand-in for the TCP channel's callback of a queued read.
 */
public interface TCPReadCompletedCallback {
    void complete(VirtualConnection vc, TCPReadRequestContext rsc);

    void error(VirtualConnection vc, TCPReadRequestContext rsc, IOException e);
}
