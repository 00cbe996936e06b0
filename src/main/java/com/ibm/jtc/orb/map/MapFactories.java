package com.ibm.jtc.orb.map;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Factories of the maps that caches keep their entries in.
 */
public enum MapFactories {
    /** Keys held weakly. */
    WEAK;

    Map create() {
        // An entry disappears once its key is no longer strongly reachable elsewhere.
        return new WeakHashMap();
    }
}
