package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.VirtualConnectionFactory;

import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.function.BiConsumer;

/**
 * Stand-in for the TCP channel and the framework that runs it: accepts sockets on a server socket
 * and connects sockets. One instance is one socket, its connection, read and write context at
 * once. Reads run on a thread of the socket, which goes on reading while each callback asks for
 * the next read; queued writes run on a thread of their own and end in their callback.
 */
public class TCPChannel implements TCPConnectionContext, TCPReadRequestContext, TCPWriteRequestContext {
    private final VirtualConnection vc;
    private final Socket socket;
    private final byte[] bytes = new byte[8192];
    private WsByteBuffer read;
    private WsByteBuffer[] buffers;
    private TCPReadCompletedCallback next;
    private boolean reading;

    private TCPChannel(VirtualConnection vc, Socket socket) throws IOException {
        this.vc = vc;
        this.socket = socket;
        socket.setTcpNoDelay(true);
    }

    /** Accepts until ss is closed, handing each socket with a new connection of vcf to accepted. */
    public static void accept(ServerSocket ss, VirtualConnectionFactory vcf,
                              BiConsumer<VirtualConnection, TCPConnectionContext> accepted) {
        start(() -> {
            try {
                for (;;) {
                    VirtualConnection vc = vcf.createConnection();
                    accepted.accept(vc, new TCPChannel(vc, ss.accept()));
                }
            } catch (IOException e) {
                // closed
            }
        }, "TCP accept " + ss.getLocalPort());
    }

    public static TCPConnectionContext connect(VirtualConnection vc, String host, int port) throws IOException {
        return new TCPChannel(vc, new Socket(host, port));
    }

    private static void start(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    public TCPReadRequestContext getReadInterface() {
        return this;
    }

    public TCPWriteRequestContext getWriteInterface() {
        return this;
    }

    public Socket getSocket() {
        return socket;
    }

    public WsByteBuffer getBuffer() {
        return read;
    }

    /** Always queued: whatever is there, at least one byte, is read on the socket's thread. */
    public VirtualConnection read(long numBytes, TCPReadCompletedCallback callback, boolean forceQueue, int timeout) {
        next = callback;
        if (!reading) {
            reading = true;
            start(this::readLoop, "TCP read " + socket.getPort());
        }
        return null;
    }

    private void readLoop() {
        for (TCPReadCompletedCallback cb; (cb = next) != null;) {
            next = null;
            try {
                int n = socket.getInputStream().read(bytes);
                if (n < 0) {
                    throw new EOFException();
                }
                read = new WsByteBuffer(ByteBuffer.wrap(bytes, 0, n));
                cb.complete(vc, this);
            } catch (IOException e) {
                cb.error(vc, this, e);
            }
        }
    }

    public void setBuffers(WsByteBuffer[] buffers) {
        this.buffers = buffers;
    }

    public synchronized long write(long numBytes, int timeout) throws IOException {
        long n = 0;
        for (WsByteBuffer b : buffers) {
            ByteBuffer bb = b.getWrappedByteBuffer();
            socket.getOutputStream().write(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining());
            n += bb.remaining();
        }
        return n;
    }

    /** Always queued. */
    public VirtualConnection write(long numBytes, TCPWriteCompletedCallback callback, boolean forceQueue, int timeout) {
        start(() -> {
            try {
                write(numBytes, timeout);
                callback.complete(vc, this);
            } catch (IOException e) {
                callback.error(vc, this, e);
            }
        }, "TCP write " + socket.getPort());
        return null;
    }
}
