/*
 * Runs the ORB's socket transport. createListener binds a server socket and passes it to accept,
 * which starts a listener thread; sockets that thread accepts come back through
 * createTransportConnection. getConnection opens a client connection through connect only when the
 * table holds none for that host and port. Each socket is wrapped in a SocketConnection whose
 * daemon reader thread frames GIOP messages for its Connection and, once reading stops, drops that
 * Connection from the table. Subclasses override accept and connect to change how sockets are
 * listened on and opened.
 */
package com.ibm.CORBA.transport;

import com.ibm.rmi.Profile;
import com.ibm.rmi.channel.orb.ORBChannelHelper;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.iiop.TransportInterface;
import com.ibm.rmi.transport.ConnectionTableImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

/**
 * The pluggable socket transport: listeners on server sockets, a connection table, and a
 * reader thread per socket that hands each GIOP message to its Connection.
 */
public class TransportBase implements TransportInterface, Transport {
    private final ORB orb;
    private final int backlog;
    private final ConnectionTableImpl table;
    /**
     * Maps each listener's port to the Closeable that stops it, guarded by this object's monitor.
     * Insertion order makes the first listener created the one that getServerIIOPProfile
     * advertises.
     */
    private final Map listeners = new LinkedHashMap();

    public TransportBase(ORB orb, int backlog) {
        this.orb = orb;
        this.backlog = backlog;
        table = new ConnectionTableImpl(orb, this);
    }

    public ConnectionTable getConnectionTable() {
        return table;
    }

    public synchronized void createListener(int port) {
        try {
            // Binds to the ORB's server host. A port of 0 lets the system pick one, so the map is
            // keyed by the bound port from getLocalPort rather than by the argument.
            ServerSocket ss = new ServerSocket(port, backlog, InetAddress.getByName(orb.getORBServerHost()));
            listeners.put(ss.getLocalPort(), accept(ss));
        } catch (IOException e) {
            throw (COMM_FAILURE) new COMM_FAILURE("cannot listen on port " + port, 0, CompletionStatus.COMPLETED_NO).initCause(e);
        }
    }

    /** Starts accepting connections on ss; closing the result stops it. */
    protected Closeable accept(ServerSocket ss) {
        ListenerThread lt = new com.ibm.rmi.transport.ListenerThread(table, ss, "Listener:" + ss.getLocalPort(), this);
        lt.setDaemon(true);
        lt.start();
        return () -> {
            lt.setShutdownPending(true);
            try {
                lt.join(); // a socket closed while accept polls it listens until that thread leaves
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public synchronized void destroyListener(int port) {
        // The int port is boxed to an Integer equal to the key stored by createListener. An
        // unknown port removes nothing and closes nothing.
        Closeable c = (Closeable) listeners.remove(port);
        if (c != null) {
            close(c);
        }
    }

    public synchronized Profile getServerIIOPProfile() {
        return new Profile(orb.getORBServerHost(), (Integer) listeners.keySet().iterator().next(), null);
    }

    public void shutdown() {
        synchronized (this) {
            for (Iterator it = listeners.values().iterator(); it.hasNext();) {
                close((Closeable) it.next());
            }
            listeners.clear();
        }
        // Runs outside this object's lock, after the listeners are closed.
        table.shutdown();
    }

    public Connection getConnection(String host, int port) {
        ConnectionKey key = new ConnectionKey(host, port);
        // Holding the table's lock across lookup, connect and add gives two callers asking for the
        // same host and port one Connection. The socket is opened while the lock is held, so other
        // lookups wait for it.
        synchronized (table) {
            Connection conn = (Connection) table.getConnection(key);
            if (conn == null) {
                try {
                    conn = connect(host, port);
                } catch (Exception e) {
                    throw (COMM_FAILURE) new COMM_FAILURE("cannot connect to " + key, 0, CompletionStatus.COMPLETED_NO).initCause(e);
                }
                add(key, conn);
            }
            return conn;
        }
    }

    /** A new connection to host and port, reading. */
    protected Connection connect(String host, int port) throws Exception {
        return new SocketConnection(new Socket(host, port), false).start();
    }

    /** A connection accepted by a listener. */
    public void createTransportConnection(Socket socket, ListenerThread listener) {
        try {
            // Keyed by the peer's numeric address and its source port. If the wrapper cannot be
            // built, the socket is closed and nothing is added.
            add(new ConnectionKey(socket.getInetAddress().getHostAddress(), socket.getPort()), new SocketConnection(socket, true).start());
        } catch (IOException e) {
            close(socket);
        }
    }

    /** Purges before adding, so that the new connection, idle until its first message, stays. */
    private void add(ConnectionKey key, Connection conn) {
        table.checkConnectionTable();
        table.addConnection(key, conn);
    }

    /** A socket and its reader thread; the reader builds each message's reader as the channel does. */
    private final class SocketConnection extends ORBChannelHelper implements TransportConnection, Runnable {
        private final Socket socket;
        private final OutputStream out;
        final Connection conn;

        SocketConnection(Socket socket, boolean server) throws IOException {
            super(Collections.singletonMap(ORBChannelHelper.ORB, orb));
            this.socket = socket;
            socket.setTcpNoDelay(true);
            out = socket.getOutputStream();
            conn = new Connection(orb, orb.getServerGIOP(), server);
            conn.setTransport(this);
        }

        Connection start() {
            Thread t = new Thread(this, "Reader:" + socket.getPort());
            t.setDaemon(true);
            t.start();
            return conn;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                byte[] header = new byte[12];
                for (;;) {
                    in.readFully(header);
                    int length = GIOPMessageContextBase.messageLength(header);
                    // A negative length from messageLength ends reading, just as end of stream
                    // does.
                    if (length < 0) {
                        break;
                    }
                    // Copies the header into a buffer of the full message length, then reads the
                    // rest after it. For a length of 100, the 12 header bytes are kept and 88 more
                    // are read.
                    byte[] msg = Arrays.copyOf(header, length);
                    in.readFully(msg, 12, length - 12);
                    // Messages are handled one at a time on this thread, so the next header is not
                    // read until processCall returns.
                    processCall(conn, null, new GIOPMessageContextBase(msg));
                }
            } catch (Exception e) {
                // the socket closed
            }
            // Reached on end of stream, on a negative length or on any exception. Pending calls
            // are purged before the Connection leaves the table.
            conn.purge_calls();
            table.removeConnection(conn);
        }

        public void write(IIOPOutputStream message) throws IOException {
            byte[] b = message.toMessageBytes();
            // The exact bytes about to be written are wrapped for the trace dump.
            message.getMessage().dumpMessageIfTracing(orb, new WsByteBuffer[] {new WsByteBuffer(ByteBuffer.wrap(b))}, this);
            out.write(b);
            out.flush();
        }

        public void close() {
            TransportBase.close(socket);
        }

        public String toString() {
            return socket.toString();
        }
    }
}
