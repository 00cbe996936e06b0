package com.ibm.wsspi.channel.framework;

/**
 * Stand-in for the channel framework's factory of virtual connections of one chain.
 */
public interface VirtualConnectionFactory {
    /** The chain's name. */
    String getName();
}
