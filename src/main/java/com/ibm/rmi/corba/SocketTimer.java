package com.ibm.rmi.corba;

import com.ibm.CORBA.transport.ConnectionTable;

/**
 * Wakes every ten seconds to mark the connections stuck in a write and to purge those found
 * stuck the time before.
 */
public class SocketTimer extends Thread {
    private final ConnectionTable table;
    private volatile boolean shutdownPending;

    public SocketTimer(ConnectionTable table) {
        super("SocketTimer");
        this.table = table;
        // As a daemon it never keeps the JVM alive; it starts as soon as it is built.
        setDaemon(true);
        start();
    }

    public void run() {
        while (!shutdownPending) {
            try {
                // The sleep comes first, so the first purge happens ten seconds after start.
                sleep(10000);
                table.removeConnectionsStuckInWrite();
            } catch (InterruptedException e) {
            }
        }
    }

    public void setShutdownPending() {
        shutdownPending = true;
        // The interrupt cuts the sleep short so the loop sees the flag at once. An interrupt from
        // anywhere else just restarts the wait.
        interrupt();
    }
}
