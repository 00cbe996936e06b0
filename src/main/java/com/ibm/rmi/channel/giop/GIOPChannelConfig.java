package com.ibm.rmi.channel.giop;

import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.transport.ConnectionTableImpl;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The configuration of an ORB's GIOP channel: the ORB, the table of its client connections, and
 * the connections open on the channel.
 */
public class GIOPChannelConfig {
    private final ORB orb;
    final ConnectionTableImpl table;
    /**
     * A concurrent set, so connections can remove themselves while closeConnections iterates over
     * it.
     */
    final Set connections = ConcurrentHashMap.newKeySet();

    public GIOPChannelConfig(ORB orb, ConnectionTableImpl table) {
        this.orb = orb;
        this.table = table;
    }

    public ORB getOrb() {
        return orb;
    }

    public void closeConnections() {
        for (Iterator it = connections.iterator(); it.hasNext();) {
            ((GIOPConnection) it.next()).closeConnection(null);
        }
    }
}
