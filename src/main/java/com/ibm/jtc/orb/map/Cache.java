package com.ibm.jtc.orb.map;

/**
 * A cache whose get answers the stored value, or a FutureEntry through which the caller computes
 * and stores it.
 */
public interface Cache {
    Object get(Object key);

    /**
     * Until a value is stored, later gets of the key return this same entry.
     */
    interface FutureEntry {
        /** The stored value, or null while none is stored. */
        Object get();

        /** Stores value unless one is stored already; returns the stored one. */
        Object get(Object value);
    }
}
