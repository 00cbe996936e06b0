package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Message;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.ChannelTransportConnection;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.rmi.iiop.ORB;
import com.ibm.wsspi.channel.base.DeviceLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPChannel;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;
import com.ibm.wsspi.tcp.channel.TCPReadCompletedCallback;
import com.ibm.wsspi.tcp.channel.TCPReadRequestContext;
import com.ibm.wsspi.tcp.channel.TCPWriteRequestContext;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * A connection of the ORB's GIOP channel over a TCP channel connection: frames the bytes read into
 * messages for its call link, writes one message at a time through its MessageWriter, and keeps
 * the connection's service context state. It is the device link of a client call link.
 */
public class GIOPConnection implements TCPConnectionContext, GIOPConnectionContext, DeviceLink, TCPReadCompletedCallback {
    private static final String CLASS = GIOPConnection.class.getName();

    private final GIOPChannelConfig config;
    private final VirtualConnection vc;
    private final CallLink link;
    private TCPConnectionContext tcp;
    private MessageWriter writer;
    /**
     * Bytes read but not yet framed into a whole message.
     */
    private byte[] received = new byte[0];
    /**
     * A single permit, so only one message is written at a time.
     */
    private final Semaphore permission = new Semaphore(1);
    private final Set initialRequests = new HashSet();
    /**
     * All three flags are guarded by this.
     */
    private boolean postInitialRequest, postInitialReply, closed;

    public GIOPConnection(GIOPChannelConfig config, VirtualConnection vc, CallLink link) {
        this.config = config;
        this.vc = vc;
        this.link = link;
    }

    /** Runs the connection over tcp: the call link gets it, and reading starts. */
    public void start(TCPConnectionContext tcp) {
        this.tcp = tcp;
        writer = new MessageWriter(vc, new ChannelTransportConnection(config.getOrb(), this), tcp.getWriteInterface(), this,
                                   config, GIOPChannelPlugin.DEFAULT);
        // Registered so that shutdown can close it.
        config.connections.add(this);
        link.setGIOPConnectionContext(this);
        // The first read asks for a GIOP header's 12 bytes.
        tcp.getReadInterface().read(12, this, true, 0);
    }

    public void connect(Object address) throws Exception {
        GIOPConnectionKey key = (GIOPConnectionKey) address;
        start(TCPChannel.connect(vc, key.getHost(), key.getPort()));
    }

    public Object getChannelAccessor() {
        return this;
    }

    /** Hands each whole message read to the call link; a Reply ends its request. */
    public void complete(VirtualConnection vc, TCPReadRequestContext rrc) {
        ByteBuffer b = rrc.getBuffer().getWrappedByteBuffer();
        int n = received.length;
        // New bytes are appended to the leftover; for example, 5 left and 20 read give 25.
        received = Arrays.copyOf(received, n + b.remaining());
        b.get(received, n, b.remaining());
        int length;
        // The length is computed only once a whole header is present; a negative length also
        // enters the loop and closes the connection.
        while (received.length >= 12 && received.length >= (length = GIOPMessageContextBase.messageLength(received))) {
            if (length < 0) {
                closeConnection(null);
                return;
            }
            GIOPMessageContextBase msgCtx = new GIOPMessageContextBase(Arrays.copyOf(received, length));
            // Bytes past this message are kept for the next one.
            received = Arrays.copyOfRange(received, length, received.length);
            // The request id is taken before the call link handles the message; other message
            // types get -1.
            int reply = msgCtx.getType() == Message.REPLY ? msgCtx.getRequestId() : -1;
            try {
                link.processMessage(msgCtx);
            } catch (RuntimeException e) { // the ORB is shut down: as the socket transport, close
                closeConnection(e);
                return;
            }
            // The post-initial state changes only after the reply has been handled.
            finishRequest(reply);
        }
        // Reading resumes only after the buffered messages are handled.
        rrc.read(12, this, false, 0);
    }

    public void error(VirtualConnection vc, TCPReadRequestContext rrc, IOException e) {
        closeConnection(e);
    }

    public long writeMessage(CallLink link, GIOPMessageContext msgCtx, int timeout) throws IOException {
        return writer.writeMessage(link, msgCtx, timeout);
    }

    public void sendExceptionResponse(Exception e, GIOPMessageContext request, int timeout) throws IOException {
        ORB orb = config.getOrb();
        // A new server-side Connection is made only to build the system exception reply.
        Connection conn = new Connection(orb, orb.getServerGIOP(), true);
        writeMessage(link, new GIOPMessageContextBase(conn.createSystemExceptionReply(request.getRequestId(), e)), timeout);
    }

    /** Ends the client Connection's calls and takes it out of the table. */
    public void closeConnection(Exception e) {
        synchronized (this) {
            // Closing runs only once; the flag is checked under the lock and the work is done
            // outside it.
            if (closed) {
                return;
            }
            closed = true;
        }
        if (Trc.isLoggable(1024L)) {
            Trc.info(1024L, this, e, CLASS, "closeConnection");
        }
        // Removed first, so closeConnections does not reach it again.
        config.connections.remove(this);
        try {
            tcp.getSocket().close();
        } catch (IOException ignore) {
        }
        // Null when no Connection was stored; then only the socket is closed.
        Connection conn = (Connection) vc.getStateMap().get("Connection");
        if (conn != null) {
            config.table.removeConnection(conn);
            conn.purge_calls();
        }
    }

    // Per-connection service contexts: this ORB announces none (code sets and versions are fixed,
    // values need no codebase), so only the state is kept. The request contexts are in place once a
    // request sent before has its reply.

    public ServiceContext[] getRequestServiceContexts(IOR ior, byte major, byte minor) {
        // Null: this ORB sends no per-connection request contexts.
        return null;
    }

    public ServiceContext[] getReplyServiceContexts() {
        return null;
    }

    public synchronized boolean isPostInitialRequestContexts() {
        return postInitialRequest;
    }

    public synchronized void storeNonBootstrapRequest(Object requestIdToken) {
        initialRequests.add(requestIdToken);
    }

    public synchronized void finishRequest(int requestId) {
        // The id is boxed to an Integer, so it matches only tokens stored as Integers of the same
        // value.
        if (initialRequests.remove(requestId)) {
            postInitialRequest = true;
        }
    }

    public synchronized boolean isPostInitialReplyContexts() {
        return postInitialReply;
    }

    public synchronized void setPostInitialReplyContexts() {
        postInitialReply = true;
    }

    /** One message is written at a time; a queued write holds the permission until it completes. */
    public void obtainPermissionToWrite() throws IOException {
        try {
            // Blocks while another message is being written; an interrupt becomes
            // InterruptedIOException and the thread's interrupt status is not restored.
            permission.acquire();
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    public void relinquishPermissionToWrite() {
        // Each release must follow an acquire; an extra release adds a permit and lets two writers
        // through.
        permission.release();
    }

    public TCPReadRequestContext getReadInterface() {
        return tcp.getReadInterface();
    }

    public TCPWriteRequestContext getWriteInterface() {
        // Writes go through the MessageWriter, not the raw TCP write interface.
        return writer;
    }

    public Socket getSocket() {
        return tcp.getSocket();
    }

    public String getLocalHostName() {
        // Host values are textual IP addresses, not names.
        return getSocket().getLocalAddress().getHostAddress();
    }

    public int getLocalPort() {
        return getSocket().getLocalPort();
    }

    public String getRemoteHost() {
        return getSocket().getInetAddress().getHostAddress();
    }

    public int getRemotePort() {
        return getSocket().getPort();
    }

    public String toString() {
        return "GIOPConnection[" + tcp.getSocket() + "]";
    }
}
