package com.ibm.CORBA.iiop;

import java.util.Comparator;

/**
 * A connection as the connection table sees it.
 */
public interface ORBConnection {
    /** Least recently used first; null slots last. */
    Comparator MOST_STALE_FIRST = new Comparator() {
        public int compare(Object a, Object b) {
            if (a == null || b == null) {
                // Worked: (null, c) gives 1 and (c, null) gives -1, so a sort puts nulls after
                // every connection.
                return a == null ? (b == null ? 0 : 1) : -1;
            }
            // The older getLastUsed sorts first. Long.compare avoids the overflow that subtracting
            // could cause.
            return Long.compare(((ORBConnection) a).getLastUsed(), ((ORBConnection) b).getLastUsed());
        }
    };

    boolean isBusy();

    void cleanUp();

    void setRemoveToken(Object token);

    Object getRemoveToken();

    /** Long.MAX_VALUE takes this connection for the current thread; otherwise higher is better. */
    long considerForCurrentThread();

    /** When the connection last sent or received a message, in milliseconds. */
    long getLastUsed();
}
