package com.ibm.CORBA.channel.giop;

import com.ibm.wsspi.channel.framework.VirtualConnectionFactory;

/**
 * The key a client call link connects with: its target and the chain that reaches it.
 */
public interface GIOPConnectionKey {
    VirtualConnectionFactory getVirtualConnectionFactory();
}
