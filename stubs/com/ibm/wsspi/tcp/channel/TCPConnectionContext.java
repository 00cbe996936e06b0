package com.ibm.wsspi.tcp.channel;

/**
 * Stand-in for the TCP channel's connection context.
 */
public interface TCPConnectionContext {
}
