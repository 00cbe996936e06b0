package com.ibm.rmi.iiop;

/**
 * Told when what a colocated stream holds first passes the fragment size.
 */
public interface FragmentObserver {
    /**
     * Called at most once per stream, on the writing thread, before its buffer grows.
     */
    void firstFragmentSent();
}
