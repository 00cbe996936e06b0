package com.ibm.wsspi.channel.framework;

/**
 * Stand-in for the channel framework's factory of the virtual connections of one chain.
 */
public class VirtualConnectionFactory {
    private final String name;

    public VirtualConnectionFactory(String name) {
        this.name = name;
    }

    /** The chain's name. */
    public String getName() {
        return name;
    }

    public VirtualConnection createConnection() {
        return new VirtualConnection();
    }
}
