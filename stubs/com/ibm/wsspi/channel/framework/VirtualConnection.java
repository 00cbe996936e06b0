package com.ibm.wsspi.channel.framework;

import java.util.Hashtable;
import java.util.Map;

/**
 * Stand-in for the channel framework's virtual connection: one connection through a chain, with
 * the state its channels share.
 */
public class VirtualConnection {
    private final Map stateMap = new Hashtable();

    public Map getStateMap() {
        return stateMap;
    }
}
