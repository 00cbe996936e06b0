package com.ibm.CORBA.channel.giop;

import com.ibm.wsspi.channel.framework.VirtualConnectionFactory;

/**
 * The key a client call link connects with: its target and the chain that reaches it.
 */
public final class GIOPConnectionKey {
    /**
     * There is no equals or hashCode, so two keys with equal fields compare by identity only.
     */
    private final String host;
    private final int port;
    private final VirtualConnectionFactory vcf;

    /**
     * Nothing is checked for null. A null vcf makes toString throw NullPointerException.
     */
    public GIOPConnectionKey(String host, int port, VirtualConnectionFactory vcf) {
        this.host = host;
        this.port = port;
        this.vcf = vcf;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public VirtualConnectionFactory getVirtualConnectionFactory() {
        return vcf;
    }

    /**
     * Example: a factory named c1, host h and port 683 give "c1:h:683".
     */
    public String toString() {
        return vcf.getName() + ":" + host + ":" + port;
    }
}
