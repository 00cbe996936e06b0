package com.ibm.CORBA.channel.giop;

import com.ibm.rmi.iiop.ORB;

import java.util.Hashtable;

/**
 * The ORBs that GIOP channels serve: one for the whole JVM, or one per chain name.
 */
public final class GIOPChannelHelper {
    private static ORB jvmOrb;
    /**
     * Hashtable synchronizes each put and get. A null chain name or ORB throws
     * NullPointerException.
     */
    private static final Hashtable orbs = new Hashtable();

    private GIOPChannelHelper() {
    }

    public static ORB getOrb() {
        // Null until setOrb(ORB) has been called.
        return jvmOrb;
    }

    public static void setOrb(ORB orb) {
        jvmOrb = orb;
    }

    public static ORB getOrb(String chainName) {
        // Null for a chain name that was never set.
        return (ORB) orbs.get(chainName);
    }

    public static void setOrb(String chainName, ORB orb) {
        orbs.put(chainName, orb);
    }
}
