package com.ibm.wsspi.channel.framework;

import java.util.Map;

/**
 * Stand-in for the channel framework's virtual connection: one connection through a chain, with
 * the state its channels share.
 */
public interface VirtualConnection {
    Map getStateMap();
}
