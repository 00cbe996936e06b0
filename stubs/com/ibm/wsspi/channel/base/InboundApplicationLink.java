package com.ibm.wsspi.channel.base;

import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * Stand-in for the channel framework's application link of an accepted connection.
 */
public abstract class InboundApplicationLink {
    /** Binds the link to its connection; the stand-in keeps nothing of it. */
    protected void init(VirtualConnection vc) {
    }
}
