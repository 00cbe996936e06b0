package com.ibm.rmi.channel.giop;

import com.ibm.rmi.iiop.ORB;

/**
 * The configuration of a GIOP channel.
 */
public class GIOPChannelConfig {
    private final ORB orb;

    public GIOPChannelConfig(ORB orb) {
        this.orb = orb;
    }

    public ORB getOrb() {
        return orb;
    }
}
