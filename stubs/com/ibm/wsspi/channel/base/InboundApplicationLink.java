package com.ibm.wsspi.channel.base;

import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * Stand-in for the channel framework's application link of an accepted connection.
 */
public abstract class InboundApplicationLink {
    private VirtualConnection vc;

    protected void init(VirtualConnection vc) {
        this.vc = vc;
    }

    public VirtualConnection getVirtualConnection() {
        return vc;
    }
}
