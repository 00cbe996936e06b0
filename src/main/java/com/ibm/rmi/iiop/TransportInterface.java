package com.ibm.rmi.iiop;

import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.rmi.Profile;

/**
 * A transport: listeners for the server side, connections for the client side.
 */
public interface TransportInterface {
    /** Closes the listeners and every connection. */
    void shutdown();

    /** Host and port of the first listener. */
    Profile getServerIIOPProfile();

    /** Listens on port (0: any free port). */
    void createListener(int port);

    /**
     * Closes the listener made by createListener for that port.
     */
    void destroyListener(int port);

    /** The connection to host and port, opened when there is none to share. */
    Connection getConnection(String host, int port);

    ConnectionTable getConnectionTable();
}
