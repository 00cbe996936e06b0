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
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
            ServerSocket ss = new ServerSocket(port, backlog, InetAddress.getByName(orb.getORBServerHost()));
            ListenerThread lt = new com.ibm.rmi.transport.ListenerThread(table, ss, "Listener:" + ss.getLocalPort(), this);
            lt.setDaemon(true);
            listeners.put(ss.getLocalPort(), lt);
            lt.start();
        } catch (IOException e) {
            throw (COMM_FAILURE) new COMM_FAILURE("cannot listen on port " + port, 0, CompletionStatus.COMPLETED_NO).initCause(e);
        }
    }

    public synchronized void destroyListener(int port) {
        ListenerThread lt = (ListenerThread) listeners.remove(port);
        if (lt != null) {
            lt.setShutdownPending(true);
        }
    }

    public synchronized Profile getServerIIOPProfile() {
        return new Profile(orb.getORBServerHost(), (Integer) listeners.keySet().iterator().next(), null);
    }

    public void shutdown() {
        synchronized (this) {
            for (Iterator it = listeners.values().iterator(); it.hasNext();) {
                ((ListenerThread) it.next()).setShutdownPending(true);
            }
            listeners.clear();
        }
        table.shutdown();
    }

    public Connection getConnection(String host, int port) {
        ConnectionKey key = new ConnectionKey(host, port);
        synchronized (table) {
            Connection conn = (Connection) table.getConnection(key);
            if (conn == null) {
                SocketConnection sc;
                try {
                    sc = new SocketConnection(new Socket(host, port), false);
                } catch (IOException e) {
                    throw (COMM_FAILURE) new COMM_FAILURE("cannot connect to " + key, 0, CompletionStatus.COMPLETED_NO).initCause(e);
                }
                add(key, sc);
                conn = sc.conn;
            }
            return conn;
        }
    }

    /** A connection accepted by a listener. */
    public void createTransportConnection(Socket socket, ListenerThread listener) {
        try {
            add(new ConnectionKey(socket.getInetAddress().getHostAddress(), socket.getPort()), new SocketConnection(socket, true));
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    private void add(ConnectionKey key, SocketConnection sc) {
        table.addConnection(key, sc.conn);
        sc.start();
        table.checkConnectionTable();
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

        void start() {
            Thread t = new Thread(this, "Reader:" + socket.getPort());
            t.setDaemon(true);
            t.start();
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                byte[] header = new byte[12];
                for (;;) {
                    in.readFully(header);
                    if (header[0] != 'G' || header[1] != 'I' || header[2] != 'O' || header[3] != 'P') {
                        break;
                    }
                    int size = ByteBuffer.wrap(header)
                        .order((header[6] & 1) != 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).getInt(8);
                    byte[] msg = Arrays.copyOf(header, 12 + size);
                    in.readFully(msg, 12, size);
                    processCall(conn, null, new GIOPMessageContextBase(msg));
                }
            } catch (Exception e) {
                // the socket closed
            }
            conn.purge_calls();
            table.removeConnection(conn);
        }

        public void write(IIOPOutputStream message) throws IOException {
            byte[] b = message.toMessageBytes();
            message.getMessage().dumpMessageIfTracing(orb, new WsByteBuffer[] {new WsByteBuffer(ByteBuffer.wrap(b))}, this);
            out.write(b);
            out.flush();
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        public String toString() {
            return socket.toString();
        }
    }
}
