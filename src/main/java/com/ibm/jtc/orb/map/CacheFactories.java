/*
 * Builds a cache over a map from MapFactories, with every map access under the cache's monitor. On
 * a miss, a FutureEntry is stored under the key, so callers arriving before a value is stored get
 * that same entry back. The first value passed to the entry replaces it in the map with a
 * SoftReference.
 */
package com.ibm.jtc.orb.map;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Map;

/**
 * Factories of caches.
 */
public enum CacheFactories {
    /** Values held softly. */
    SOFT;

    public Cache create(MapFactories maps) {
        final Map map = maps.create();
        return new Cache() {
            public synchronized Object get(final Object key) {
                Object v = map.get(key);
                if (v instanceof Reference) {
                    // A cleared SoftReference yields null, which counts as a miss and is replaced
                    // by a new FutureEntry.
                    v = ((Reference) v).get();
                }
                if (v != null) {
                    return v;
                }
                final Cache cache = this;
                FutureEntry entry = new FutureEntry() {
                    private Object value;

                    public synchronized Object get() {
                        return value;
                    }

                    public synchronized Object get(Object val) {
                        if (value == null) {
                            value = val;
                            synchronized (cache) {
                                map.put(key, new SoftReference(val));
                            }
                        }
                        return value;
                    }
                };
                map.put(key, entry);
                return entry;
            }
        };
    }
}
