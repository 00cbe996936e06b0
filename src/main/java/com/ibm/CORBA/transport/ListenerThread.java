package com.ibm.CORBA.transport;

/**
 * A thread that accepts connections until its shutdown is pending.
 */
public abstract class ListenerThread extends Thread {
    /**
     * Volatile so the listener thread sees a shutdown requested from another thread.
     */
    private volatile boolean shutdownPending;

    protected ListenerThread(String name) {
        super(name);
    }

    public void setShutdownPending(boolean shutdownPending) {
        this.shutdownPending = shutdownPending;
    }

    public boolean isShutdownPending() {
        return shutdownPending;
    }
}
