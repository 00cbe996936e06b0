package com.ibm.wsspi.channel.base;

import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * Stand-in for the channel framework's application link of an accepted connection.
 */
public abstract class InboundApplicationLink {
    protected VirtualConnection vc;

    protected void init(VirtualConnection vc) {
        this.vc = vc;
    }
}
