/*
 * Tests how ConnectionTableImpl keeps connections by key and trims them between the water marks
 * set through ORB properties. It also covers the two passes over connections stuck in a write,
 * shutdown, and stopping a ListenerThread. `connection` gives each Connection a transport that
 * drops writes and records its close in `closed`, so the test can see which connections the table
 * closed. waterMarks runs real calls among six ORBs under tight water marks.
 */
package com.ibm.rmi.transport;

import static org.junit.Assert.*;

import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.corba.RemoteCallTest;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.iiop.ORB;

import example.Greeting;

import java.net.ServerSocket;

import org.junit.Test;

/** The connection table and the listener. */
public class ConnectionTableTest {
    /**
     * Indexed like the i of `connection`; slot 7 belongs to the refused duplicate.
     */
    private final boolean[] closed = new boolean[8];

    private Connection connection(ORB orb, final int i) throws InterruptedException {
        Thread.sleep(2);
        Connection c = new Connection(orb, orb.getServerGIOP(), false);
        c.setTransport(new TransportConnection() {
            public void write(IIOPOutputStream message) {
            }

            public void close() {
                closed[i] = true;
            }
        });
        return c;
    }

    @Test
    public void table() throws Exception {
        // With low mark 2 and high mark 3, the seven connections added below exceed the high mark.
        ORB orb = (ORB) RemoteCallTest.init("com.ibm.CORBA.LowWaterMark", "2", "com.ibm.CORBA.HighWaterMark", "3");
        ConnectionTableImpl table = new ConnectionTableImpl(orb, null);

        Connection[] c = new Connection[7];
        for (int i = 0; i < 7; i++) {
            c[i] = connection(orb, i);
            table.addConnection(new ConnectionKey("h", i), c[i]);
        }
        try {
            table.addConnection(new ConnectionKey("h", 6), connection(orb, 7));
            fail("a second connection at multiplicity 1");
        } catch (IllegalStateException expected) {
        }
        assertSame(c[6], table.getConnection(new ConnectionKey("h", 6)));

        c[0].inWriteBlock = true;
        // Trimming goes down to the low mark of 2: c[0] stays because it is in a write, and c[6],
        // the last one added, stays too; c[1] to c[5] are closed.
        table.checkConnectionTable();
        assertEquals(2, table.getMultiMap().size());
        for (int i = 0; i < 7; i++) {
            assertEquals("connection " + i, i >= 1 && i <= 5, closed[i]);
        }

        // The first pass only flags c[0] as stuck. A second pass with it still writing sets the
        // timeout flag and closes it, so both calls are needed.
        table.removeConnectionsStuckInWrite();
        assertTrue(c[0].stuckInWriteBlock);
        assertFalse(closed[0]);
        table.removeConnectionsStuckInWrite();
        assertTrue(c[0].writeTimeoutOccured);
        assertTrue(closed[0]);

        c[0].inWriteBlock = false;
        // Shutdown empties the table and closes the remaining c[6].
        table.shutdown();
        assertTrue(table.getMultiMap().isEmpty());
        assertTrue(closed[6]);

        // Port 0 binds any free port; setting shutdown pending must end the thread within the 5 s
        // join.
        ListenerThread listener = new ListenerThread(table, new ServerSocket(0), "test", null);
        listener.start();
        listener.setShutdownPending(true);
        listener.join(5000);
        assertFalse(listener.isAlive());
        orb.destroy();
    }

    /** A connection opened for a call, or just accepted, is not purged by its own arrival. */
    @Test
    public void waterMarks() throws Exception {
        org.omg.CORBA.ORB[] orbs = new org.omg.CORBA.ORB[6];
        String[] iors = new String[6];
        for (int i = 0; i < 6; i++) {
            // Low mark 1 and high mark 3, so five connections on orbs[0] push it past the high
            // mark while its calls still succeed.
            orbs[i] = RemoteCallTest.init("com.ibm.CORBA.LowWaterMark", "1", "com.ibm.CORBA.HighWaterMark", "3");
            Greeting.Greeter g = new Greeting.Greeter();
            orbs[i].connect(g);
            iors[i] = orbs[i].object_to_string(g);
        }
        for (int i = 1; i < 6; i++) { // orbs[0] calls five servers, then five clients call it
            assertEquals("Hello, A!", new Greeting.Stub(orbs[0].string_to_object(iors[i])).greet("A"));
        }
        for (int i = 1; i < 6; i++) {
            assertEquals("Hello, B!", new Greeting.Stub(orbs[i].string_to_object(iors[0])).greet("B"));
        }
        // Destroys all six ORBs, servers and clients alike.
        for (org.omg.CORBA.ORB o : orbs) {
            o.destroy();
        }
    }
}
