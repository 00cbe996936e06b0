package com.ibm.CORBA.iiop;

/**
 * Work that a ThreadPool worker runs.
 */
public interface WorkUnit {
    /**
     * Runs on a ThreadPool daemon worker thread, never on the caller's thread.
     */
    void doWork();
}
