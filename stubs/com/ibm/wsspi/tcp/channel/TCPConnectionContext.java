package com.ibm.wsspi.tcp.channel;

import java.net.Socket;

/**
 * Stand-in for the TCP channel's connection context: the read and write contexts of one socket.
 */
public interface TCPConnectionContext {
    TCPReadRequestContext getReadInterface();

    TCPWriteRequestContext getWriteInterface();

    /** The stand-in's way to the addresses and to closing. */
    Socket getSocket();
}
