/*
 * Runs an accept loop on its own thread: each accepted socket gets TCP no-delay (and keep-alive if
 * requested) and is handed to the transport base to build a connection. An accept timeout lets the
 * loop wake to check for a pending shutdown, and setShutdownPending closes the socket so a blocked
 * accept fails and the loop exits. Socket errors outside shutdown trigger connection-table
 * cleanups, limited in number, and one final cleanup runs after the loop ends.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.TransportBase;
import com.ibm.rmi.ras.Utility;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class ListenerThread extends com.ibm.CORBA.transport.ListenerThread
{
    private static final String CLASS = ListenerThread.class.getName();

    /**
     * Caps how many successful cleanUp calls the loop makes for socket exceptions since the last
     * accepted socket.
     */
    protected static final int MAX_CLEANUP_RETRIES = 5;

    protected ServerSocket serverSocket;

    protected int acceptTimeout; // in milliseconds

    protected ConnectionTable connectionTable;

    protected boolean bKeepAlive;

    protected TransportBase transportBase = null;

    /**
     * Guarded by ListenerThread.class, so threads built at the same time get numbers of their own.
     */
    static int instanceCounter = 0;

    int thisInstanceNumber;

    public ListenerThread(ConnectionTable connectionTable,
                          ServerSocket serverSocket,
                          String scopedName,
                          TransportBase transportBase)
    {
        // Passes a timeout of zero, which setSoTimeout treats as no timeout, so accept blocks
        // until a client connects or the socket is closed; keep-alive stays off.
        this(connectionTable, serverSocket, 0, false, scopedName, transportBase);
    }

    public ListenerThread(ConnectionTable connectionTable,
                           ServerSocket serverSocket,
                           int acceptTimeout,
                           boolean bKeepAlive,
                           String scopedName,
                           TransportBase transportBase)
    {
        super(scopedName);

        if (Trc.isLoggable(512L)) {
            Trc.begin1(512L, "serverSocket=" +
                serverSocket + " timeout=" + acceptTimeout, CLASS, "<init>:108");
        }
        this.serverSocket = serverSocket;
        this.acceptTimeout = acceptTimeout;
        this.bKeepAlive = bKeepAlive;
        this.connectionTable = connectionTable;
        // Locking on the class makes concurrent constructors each take a distinct number, starting
        // from 0.
        synchronized (ListenerThread.class) {
            thisInstanceNumber = instanceCounter++;
        }
        this.transportBase = transportBase;
        if (Trc.isLoggable(512L)) Trc.complete(512L, CLASS, "<init>:118");
    }

    public void run()
    {
        if (Trc.isLoggable(512L)) Trc.begin(512L, CLASS, "run:125");

        // Rename the thread in a privileged block
        final String threadName = "LT=" + thisInstanceNumber + ":" + getName();
        // Done in a privileged block because Thread.setName checks access to the thread.
        AccessController.doPrivileged(new PrivilegedAction()
        {
            public Object run()
            {
                setName(threadName);
                return null;
            }
        });

        // Counts socket exceptions whose cleanUp returned true; reset to zero after every accepted
        // socket.
        int cleanUpOnSocketException = 0;

        try
        {
            // A failure here is only reported, and the loop still runs with the socket's existing
            // timeout.
            serverSocket.setSoTimeout(acceptTimeout);
        } catch (SocketException e) {
            Trc.ffdc(e, CLASS, "run:157");
        }

        for (;;)
        {
            try
            {
                final Socket socket = serverSocket.accept();
                if (Trc.isLoggable(1024L))
                    Trc.info(1024L, Utility.getMessage("ListenerThread.acceptSocket", socket.toString()), CLASS, "run:177");

                try
                {
                    socket.setTcpNoDelay(true);
                    if (bKeepAlive)
                        socket.setKeepAlive(true);
                } catch (Exception e)
                {
                    if (Trc.isLoggable(1024L)) Trc.warn(e.toString(), CLASS, "run:188");
                }

                // The listener passes itself so the transport base knows which listener accepted
                // the socket.
                transportBase.createTransportConnection(socket, this);

                cleanUpOnSocketException = 0;

            } catch (InterruptedIOException ie) {
                // With a nonzero acceptTimeout, accept throws SocketTimeoutException, a subclass
                // of InterruptedIOException, each period; this is where shutdown is noticed when
                // no client arrives.
                if (isShutdownPending()) {
                    if (Trc.isLoggable(1024L))
                        Trc.warn("accept interrupted with shutdown pending", CLASS, "run:204");
                    break;
                } else
                    continue;
            } catch (SocketException e) {
                // Closing the server socket in setShutdownPending makes a blocked accept land
                // here, so the loop ends.
                if (isShutdownPending()) {
                    if (Trc.isLoggable(1024L)) Trc.warn(e.getMessage() + " with shutdown pending", CLASS, "run:217");
                    break;
                } else {
                    Trc.ffdc(e, CLASS, "run:221");
                    // After five cleanups that each returned true, later socket errors are only
                    // logged until a socket is accepted again; a false result does not count
                    // toward the limit.
                    if (cleanUpOnSocketException < MAX_CLEANUP_RETRIES) {
                        // If we could clean up...
                        if (connectionTable.cleanUp()) {
                            cleanUpOnSocketException++;
                        }
                    }
                }
                // If shutdown isn't pending, then just try again.
            } catch (Exception e) {
                // Any other failure is logged and the loop keeps accepting.
                Trc.ffdc(e, CLASS, "run:241");
            }
        }

        if (Trc.isLoggable(512L)) Trc.info(512L, "ListenerThread shutting down", CLASS, "run:248");

        // Do a final cleanup to leave things as clean as possible
        connectionTable.cleanUp();

        if (Trc.isLoggable(1024L)) Trc.complete(1024L, CLASS, "run:257");
    }

    // Close server socket if shutting down
    public void setShutdownPending(boolean bShutdown)
    {
        // The flag is set before the socket is closed, so the accept thread sees shutdown pending
        // when close breaks its accept, and does not treat the failure as an error.
        super.setShutdownPending(bShutdown);

        // If shutdown requested, then close the server socket.  No harm
        // in calling close on it twice.
        if (bShutdown)
        {
            try
            {
                serverSocket.close();
            } catch (IOException e)
            {
                Trc.ffdc(e, CLASS, "setShutdownPending:273");
            }
        }
    }

}
