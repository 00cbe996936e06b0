package com.ibm.rmi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A multimap that holds at most multiplicity values per key. Removals can be scheduled and are
 * carried out by performScheduledRemovals. Not synchronized: its owner locks around it.
 */
public class LimitedMultiMap {
    public final int multiplicity;

    /**
     * Entries in insertion order; the same key and value may appear as separate entries up to the
     * limit.
     */
    private final List entries = new ArrayList();

    private final List scheduled = new ArrayList();

    private Hook hook;

    public LimitedMultiMap(int multiplicity) {
        this.multiplicity = multiplicity;
    }

    /**
     * Adds a value; a key that already holds multiplicity values is refused with
     * IllegalStateException. The token removes exactly this entry later.
     */
    public RemoveToken put(Object key, Object value) {
        // With multiplicity 0 every put is refused.
        if (get(key).size() >= multiplicity) {
            throw new IllegalStateException("multiplicity " + multiplicity + " reached for " + key);
        }
        RemoveToken rt = new RemoveToken(key, value);
        entries.add(rt);
        return rt;
    }

    public Collection get(Object key) {
        List values = new ArrayList();
        for (Iterator it = entries.iterator(); it.hasNext();) {
            RemoveToken rt = (RemoveToken) it.next();
            if (rt.key.equals(key)) {
                values.add(rt.value);
            }
        }
        return values;
    }

    /**
     * Keys match by equals, values by identity. Only the first matching entry goes; nothing
     * happens when none matches.
     */
    public void remove(Object key, Object value) {
        RemoveToken rt = find(key, value);
        if (rt != null) {
            entries.remove(rt);
            removed(rt);
        }
    }

    public void scheduleRemoval(Object key, Object value) {
        // The entry is resolved now; a pair that is absent now schedules nothing, even if it is
        // put later.
        RemoveToken rt = find(key, value);
        if (rt != null) {
            scheduleRemoval(rt);
        }
    }

    /**
     * Tokens compare by identity, so only this exact entry goes, even when another has the same
     * key and value.
     */
    public void scheduleRemoval(RemoveToken rt) {
        scheduled.add(rt);
    }

    /**
     * Returns true when a scheduled entry was still in the map and is now gone.
     */
    public boolean performScheduledRemovals() {
        boolean any = false;
        for (Iterator it = scheduled.iterator(); it.hasNext();) {
            RemoveToken rt = (RemoveToken) it.next();
            // Entries already gone are skipped without telling the hook, so scheduling one token
            // twice calls it once.
            if (entries.remove(rt)) {
                removed(rt);
                any = true;
            }
        }
        scheduled.clear();
        return any;
    }

    public Iterator keyIterator() {
        // Distinct keys in the order of their first entry.
        LinkedHashSet keys = new LinkedHashSet();
        for (Iterator it = entries.iterator(); it.hasNext();) {
            keys.add(((RemoveToken) it.next()).key);
        }
        return keys.iterator();
    }

    /**
     * Iterates over every value; its remove drops that entry at once.
     */
    public Iterator valueIterator() {
        final Iterator it = entries.iterator();
        return new Iterator() {
            RemoveToken last;

            public boolean hasNext() {
                return it.hasNext();
            }

            public Object next() {
                last = (RemoveToken) it.next();
                return last.value;
            }

            public void remove() {
                // Throws IllegalStateException before the hook is called when next has not been
                // called first.
                it.remove();
                removed(last);
            }
        };
    }

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public void setHook(Hook h) {
        hook = h;
    }

    private RemoveToken find(Object key, Object value) {
        for (Iterator it = entries.iterator(); it.hasNext();) {
            RemoveToken rt = (RemoveToken) it.next();
            if (rt.key.equals(key) && rt.value == value) {
                return rt;
            }
        }
        return null;
    }

    private void removed(RemoveToken rt) {
        // Called after the entry has left the map.
        if (hook != null) {
            hook.removed(rt.key, rt.value);
        }
    }

    /**
     * Told of every entry that leaves the map.
     */
    public interface Hook {
        void removed(Object key, Object value);
    }

    /**
     * One entry of the map, handed out by put.
     */
    public static final class RemoveToken {
        final Object key;
        final Object value;

        RemoveToken(Object key, Object value) {
            this.key = key;
            this.value = value;
        }
    }
}
