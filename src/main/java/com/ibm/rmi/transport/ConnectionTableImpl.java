package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.util.LimitedMultiMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class ConnectionTableImpl implements ConnectionTable
{
    private static final String CLASS = ConnectionTableImpl.class.getName();

    // The watermarks that trigger the purging of old connections

    private final int lowWaterMark;

    private final int highWaterMark;

    // The connections are stored in multi-map, keyed by connection key

    private final LimitedMultiMap multimap;

    // The ORB to which this connection table belongs

    private ORB orb;

    // cleanUp() will remove at most NCLEAN connections at a time
    private static final int NCLEAN = 5;

    // The only constructor
    public ConnectionTableImpl(ORB orb, Transport transport)
    {
        this.orb = orb;

        highWaterMark = orb.getHighWaterMark();
        lowWaterMark = orb.getLowWaterMark();

        int connectionMultiplicity = orb.getConnectionMultiplicity();

        multimap = new LimitedMultiMap(connectionMultiplicity);
    }

    /**
     * Cleans up and removes every connection, waiting until busy
     * connections become idle.
     */
    public void shutdown()
    {
        if (Trc.isLoggable(1024L)) Trc.begin(1024L, CLASS, "shutdown:105");

        // Busy-wait until all connections have been removed.
        for (;;)
        {
            synchronized (this)
            {
                multimap.performScheduledRemovals();

                Iterator it = multimap.valueIterator();

                // Only idle connections are cleaned up and dropped; busy ones stay in the map, so
                // the outer loop keeps going until they become idle.
                while (it.hasNext())
                {
                    ORBConnection con = (ORBConnection) it.next();

                    if (!con.isBusy())
                    {
                        try
                        {
                            con.cleanUp();
                        }
                        catch (Exception e)
                        {
                            if (Trc.isLoggable(1024L)) Trc.fail(Trc.stackTrace(e), CLASS, "shutdown:119");
                        }
                        // Removal happens even when cleanUp threw, so a connection that fails to
                        // clean up cannot stall shutdown forever.
                        it.remove();
                    }
                }

                if (multimap.isEmpty())
                {
                    // We delay these finalizations until just before we exit.
                    multimap.performScheduledRemovals();

                    break;
                }
            }
            // The lock is released before yielding so that threads finishing work on busy
            // connections can get in and mark them idle.
            Thread.yield();
        }
        if (Trc.isLoggable(1024L)) Trc.complete(1024L, CLASS, "shutdown:138");
    }

    // Safely clean up a specified connection.
    // See comments in ORBConnection.cleanUp method
    private boolean cleanUpConnection(ORBConnection con)
    {
        if (Trc.isLoggable(16L))
        {
            Trc.info(16L, "Cleaning up: ", con, CLASS, "cleanUpConnection:148");
        }

        try
        {
            con.cleanUp();
            return true;
        }
        catch (Exception e)
        {
            Trc.ffdc(e, CLASS, "cleanUpConnection:153");
            return false;
        }
    }

    // Clean up the connection table, performing scheduled removals and,
    // if the low watermark is exceeded, removing stale connections.
    // This method is not guaranteed to remove any
    // connections; if you want that, you should use shutdown().
    public boolean cleanUp()
    {
        final int state = orb.getState();
        // Only ORB states 1 and 2 take the incremental path; every other state runs the full
        // blocking shutdown and reports true.
        if (state != 1 && state != 2)
        {
            // any other ORB state escalates to a shutdown,
            // which will go for complete cleanup
            shutdown();
            return true;
        }

        if (Trc.isLoggable(1024L)) {
            Trc.begin1(1024L, "lowWaterMark=" + lowWaterMark + ", highWaterMark=" + highWaterMark,
                       CLASS, "cleanUp:177");
        }

        boolean returnVal;
        int size, removed, cleaned;

        synchronized (this)
        {
            size = multimap.size();
            returnVal = multimap.performScheduledRemovals();

            // Entries dropped by the scheduled removals, e.g. size 12 going to 9 gives removed 3.
            removed = size - multimap.size();

            // Stale connections are purged only above the low watermark, even though callers such
            // as checkConnectionTable act on the high one.
            if (multimap.size() > lowWaterMark)
            {
                removeStaleConnections();
                returnVal = true;
            }

            // Connections closed by removeStaleConnections, e.g. size 12, removed 3, now 7 gives
            // cleaned 2.
            cleaned = (size - removed) - multimap.size();
        }

        if (Trc.isLoggable(1024L))
        {
            Trc.complete(1024L, "size was " + size + ", removed: " + removed + ", cleaned: " + cleaned,
                         CLASS, "cleanUp:194");
        }

        return returnVal;
    }

    /**
     * Gathers at most NCLEAN idle connections, most stale first, and cleans each one up. Must be
     * called while holding the table's lock.
     */
    private void removeStaleConnections()
    {
        // If we are here, we have exceeded the low watermark
        // so remove up to NCLEAN stale connections
        ORBConnection [] stale = new ORBConnection [NCLEAN];
        ConnectionKey [] keys = new ConnectionKey [NCLEAN];

        for (Iterator it0 = multimap.keyIterator(); it0.hasNext();)
        {
            ConnectionKey key = (ConnectionKey) it0.next();

            Collection col = multimap.get(key);

            for (Iterator it1 = col.iterator(); it1.hasNext();)
            {
                ORBConnection con = (ORBConnection) it1.next();

                if (con.isBusy())
                {
                    // Busy connections cannot be removed

                } else
                {
                    // We have a non-busy connection
                    int place = Arrays.binarySearch(stale, con, ORBConnection.MOST_STALE_FIRST);

                    // A connection that compares equal to one already in the array is skipped, so
                    // ties cannot fill two slots.
                    if (place >= 0)
                    {
                        //Collision, just keep searching

                    } else
                    {
                        // binarySearch returns -(insertion point) - 1 for a miss; for example -3
                        // decodes to 2.
                        place = -place - 1; // an encoded insertion point for the element

                        // Candidates that would rank past the last slot are staler than none of
                        // the kept ones and are dropped.
                        if (place < NCLEAN)
                        {
                            // Make room for the new element
                            insert(con, stale, place);
                            // keys is shifted in step with stale so that keys[i] remains the key
                            // of stale[i].
                            insert(key, keys, place);
                        }

                    }
                }
            }

        }

        for (int i = 0; i < NCLEAN; i++)
        {
            ORBConnection con = stale[i];

            // Slots fill from the front, so the first null means there are no more candidates.
            if (con == null)
                break;

            ConnectionKey key = keys[i];

            if (cleanUpConnection(stale[i]))
                // Disconnect only if cleanup succeeded!
                multimap.remove(key, con);

        }
    }

    /**
     * Shifts fullArr right by one from place and puts val there, dropping the last element. For
     * length 5 and place 1, elements 1..3 move to 2..4.
     */
    private static final void insert(Object val, Object [] fullArr, int place)
    {
        int placePlusOne = place + 1;
        System.arraycopy(fullArr, place, fullArr,
                         placePlusOne, fullArr.length - placePlusOne);
        fullArr[place] = val;
    }

    // Clean up iff the number of connections exceeds the specified
    // high watermark
    public void checkConnectionTable()
    {
        // The size is read without the lock, so the check is a hint and cleanUp may find a
        // different count.
        if (multimap.size() > highWaterMark)
        {
            cleanUp();
        }
    }

    public synchronized String toString()
    {
        StringBuffer buf = new StringBuffer();

        buf.append(super.toString());

        buf.append(" size=").append(multimap.size());

        for (Iterator it = multimap.valueIterator(); it.hasNext();)
        {
            buf.append("\n").append(it.next());
        }

        return buf.toString();
    }

    // Remember that this connection is being used.
    public void addConnection(ConnectionKey key, ORBConnection con)
    {
        if (Trc.isLoggable(512L)) {
            Trc.begin1(512L, key.toString(), con.toString(), CLASS, "addConnection:294");
        }

        final LimitedMultiMap.RemoveToken rt;

        synchronized (this)
        {
            multimap.performScheduledRemovals();
            // The returned token is what removeConnection(ORBConnection) later uses to schedule
            // this exact entry for removal.
            rt = multimap.put(key, con);
        }

        con.setRemoveToken(rt);

        if (Trc.isLoggable(512L)) Trc.complete(512L, "size=" + multimap.size(), CLASS, "addConnection:303");
    }

    /**
     * Schedule removal of the connection for the given key. If the connection
     * does not exist do nothing.
     */
    public void removeConnection(ConnectionKey key)
    {
        if (Trc.isLoggable(16L)) Trc.begin1(16L, key, CLASS, "removeConnection(key):313");

        // Removal by key only makes sense when each key maps to at most one connection.
        if (multimap.multiplicity != 1)
        {
            throw new UnsupportedOperationException("The WAS pluggable transport does not support " + "multiple connections");
        }

        synchronized (this)
        {
            Collection col = multimap.get(key);

            for (Iterator it = col.iterator(); it.hasNext();)
            {
                // Only the first connection for the key is scheduled; with multiplicity 1 it is
                // the only one.
                multimap.scheduleRemoval(key, it.next());
                break;
            }
        }

        if (Trc.isLoggable(16L))
            Trc.complete(16L, "size=" + multimap.size(), CLASS, "removeConnection(key):326");
    }

    public void removeConnection(ORBConnection connection)
    {
        if (Trc.isLoggable(16L)) Trc.begin1(16L, connection, CLASS, "removeConnection:338");

        LimitedMultiMap.RemoveToken rt = (LimitedMultiMap.RemoveToken) connection.getRemoveToken();

        if (Trc.isLoggable(512L))
            Trc.info(512L, connection, rt, getClass().getName(), "removeConnection:342");

        // A connection that was never added through addConnection has no token and is ignored.
        if (rt != null)
            multimap.scheduleRemoval(rt);

        if (Trc.isLoggable(16L))
            Trc.complete(16L, "size=" + multimap.size(), CLASS, "removeConnection:350");
    }

    /**
     * Return the connection for the given key. If there is no connection for
     * the key, return null.
     */
    public ORBConnection getConnection(ConnectionKey key)
    {
        if (Trc.isLoggable(16L)) {
            Trc.begin1(16L, key, CLASS, "getConnection:357");
        }

        ORBConnection retCon = null;
        ORBConnection idleToUse = null;
        long idleBestScore = Long.MIN_VALUE;
        int col_size = -1;

        synchronized (this)
        {
            multimap.performScheduledRemovals();

            Collection col = multimap.get(key);
            col_size = col.size();

            for (Iterator it = col.iterator(); it.hasNext();)
            {
                final ORBConnection con = (ORBConnection) it.next();

                // A score of Long.MAX_VALUE means the connection chose itself for the current
                // thread; other scores rank the candidates.
                long bs = con.considerForCurrentThread();

                //  Check if connection has been selected
                if (bs == Long.MAX_VALUE)
                {
                    // Now selected. Just return.
                    retCon = con;
                    break;  // from for-loop
                } else if (bs > idleBestScore)
                {
                    idleToUse = con;
                    idleBestScore = bs;
                }
            }
        }   // synchronize

        // When the key is below its connection limit, null is returned so the caller opens a new
        // connection instead of sharing the best idle one.
        if ((retCon == null) && (col_size == multimap.multiplicity))
        {
            // No new connection may be added.  Use the best one we found.
            retCon = idleToUse;
        }

        if (Trc.isLoggable(512L)) {
            Trc.info(512L, "number of connections = " + col_size +
                ", highest suitability score = " + idleBestScore, CLASS, "getConnection:400");
        }
        if (Trc.isLoggable(16L)) Trc.complete(16L, retCon, CLASS, "getConnection:402");

        return retCon;

    }

    protected void setHook(LimitedMultiMap.Hook h)
    {
        multimap.setHook(h);
    }

    LimitedMultiMap getMultiMap()
    {
        return multimap;
    }

    /**
     * Marks connections found in a write block as stuck, and purges the calls of
     * connections that were already marked as stuck by a previous invocation.
     */
    public void removeConnectionsStuckInWrite() {
        synchronized(this) {
            Iterator it0 = multimap.keyIterator();
            while (it0.hasNext()) {
                ConnectionKey key = (ConnectionKey)it0.next();
                Collection col = multimap.get(key);
                Iterator it1 = col.iterator();
                while (it1.hasNext()) {
                    Connection con = (Connection)it1.next();
                    if (con.inWriteBlock) {
                        // Two passes are needed: the first marks a connection seen blocked in a
                        // write, and the second, if it is still blocked, purges its calls.
                        if (con.stuckInWriteBlock) {
                            try {
                                if (Trc.isLoggable(1024L)) {
                                    Trc.info(1024L, "cleaning up " + con, CLASS, "removeConnectionsStuckInWrite:442");
                                }
                                con.writeTimeoutOccured = true;
                                con.purge_calls();
                            } catch (Exception ex) {
                                Trc.ffdc(ex, null, "removeConnectionsStuckInWrite:446");
                            }
                        } else {
                            // Only marked here; the connection gets until the next call to finish
                            // its write.
                            con.stuckInWriteBlock = true;
                        }
                    }
                }
            }
        }
    }
}
