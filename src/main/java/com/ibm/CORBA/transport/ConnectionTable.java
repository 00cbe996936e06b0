package com.ibm.CORBA.transport;

/**
 * The connections of a transport.
 */
public interface ConnectionTable {
    /** Performs scheduled removals and purges stale connections; true when it removed any. */
    boolean cleanUp();

    /** Marks connections stuck in a write, and purges those marked before. */
    void removeConnectionsStuckInWrite();
}
