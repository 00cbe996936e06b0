/*
 * Checks that two ORBs started with the channel framework property talk through ChannelTransport.
 * The first test covers a normal call, the shared exception checks, a hand-written request over a
 * raw socket answered with MARSHAL, and the shutdown checks from RemoteCallTest.closed. The second
 * test wires a MessageWriter to a TCP write context whose callback write finishes on the calling
 * thread, and shows that the queued write still reaches the GIOPWriteCompletedCallback.
 */
package com.ibm.rmi.channel;

import static org.junit.Assert.*;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.rmi.channel.giop.*;
import com.ibm.rmi.corba.RemoteCallTest;
import com.ibm.rmi.iiop.*;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPChannel;
import com.ibm.wsspi.tcp.channel.TCPWriteCompletedCallback;
import com.ibm.wsspi.tcp.channel.TCPWriteRequestContext;

import example.Greeting;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** ORBs with com.ibm.CORBA.ChannelFramework=true call each other over the channel transport. */
public class ChannelTest {
    private static ORB init() {
        return (ORB) RemoteCallTest.init("com.ibm.CORBA.ChannelFramework", "true");
    }

    @Test
    public void callsOverTheChannel() throws Exception {
        ORB server = init();
        ORB client = init();
        Greeting.Greeter servant = new Greeting.Greeter();
        server.connect(servant);
        // The client resolves the servant from the server's stringified reference, so it holds a
        // remote reference rather than the servant itself.
        Greeting.Stub stub = new Greeting.Stub(client.string_to_object(server.object_to_string(servant)));
        assertTrue(client.getTransport() instanceof ChannelTransport);

        assertEquals("Hello, Ann!", stub.greet("Ann"));
        RemoteCallTest.exceptions(stub);

        // A request the server cannot read (a ProfileAddr target) is answered through
        // sendExceptionResponse with MARSHAL.
        try (Socket s = new Socket("127.0.0.1", server.getServerIIOPProfile().getPort())) {
            s.getOutputStream().write(new byte[] {'G', 'I', 'O', 'P', 1, 2, 0, 0, 0, 0, 0, 10, 0, 0, 0, 7, 3, 0, 0, 0, 0, 1});
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] reply = new byte[12];
            in.readFully(reply);
            // The first 12 bytes are the header; messageLength reads the total size from it, the
            // array is grown to that size and the remaining bytes are read in after the header.
            reply = Arrays.copyOf(reply, GIOPMessageContextBase.messageLength(reply));
            in.readFully(reply, 12, reply.length - 12);
            // The reply must echo the request id carried in the bytes written above.
            assertEquals(7, new GIOPMessageContextBase(reply).getRequestId());
            assertEquals(2, reply[19]); // SYSTEM_EXCEPTION
            // ISO-8859-1 maps each byte to one char, so a plain substring search finds the
            // exception's repository id in the raw reply.
            assertTrue(new String(reply, "ISO-8859-1").contains("IDL:omg.org/CORBA/MARSHAL:1.0"));
        }
        RemoteCallTest.closed(server, client, stub);
    }

    @Test
    public void queuedWriteCompletesThroughItsCallback() throws Exception {
        ORB orb = init();
        Greeting.Greeter servant = new Greeting.Greeter();
        orb.connect(servant);
        VirtualConnection vc = new VirtualConnection();
        TCPWriteRequestContext socket = TCPChannel.connect(vc, "127.0.0.1", orb.getServerIIOPProfile().getPort()).getWriteInterface();
        // The queued write completes before write returns.
        TCPWriteRequestContext tcp = new TCPWriteRequestContext() {
            public void setBuffers(WsByteBuffer[] buffers) {
                socket.setBuffers(buffers);
            }

            public long write(long numBytes, int timeout) throws IOException {
                return socket.write(numBytes, timeout);
            }

            public VirtualConnection write(long numBytes, TCPWriteCompletedCallback callback, boolean forceQueue, int timeout) {
                try {
                    write(numBytes, timeout);
                    callback.complete(vc, this);
                } catch (IOException e) {
                    callback.error(vc, this, e);
                }
                return null;
            }
        };
        GIOPChannelConfig config = new GIOPChannelConfig(orb, null);
        // The writer is given the wrapper tcp, so every write it makes goes through the overrides
        // above.
        MessageWriter writer = new MessageWriter(vc, null, tcp, new GIOPConnection(config, vc, null), config, GIOPChannelPlugin.DEFAULT);
        // An ordinary Connection builds a real request for greet, and write_string appends its
        // single argument.
        IIOPOutputStream request = new Connection(orb, orb.getServerGIOP(), false).createRequest(orb.objectToIOR(servant), "greet", false);
        request.write_string("Di");

        CompletableFuture done = new CompletableFuture();
        // writeMessage must return null and report only through the callback; the future then
        // receives the VirtualConnection passed to complete, which must be vc itself.
        assertNull(writer.writeMessage(null, new GIOPMessageContextBase(request), new GIOPWriteCompletedCallback() {
            public void complete(VirtualConnection vc, TCPWriteRequestContext wsc) {
                done.complete(vc);
            }

            public void error(VirtualConnection vc, TCPWriteRequestContext wsc, IOException e) {
                done.completeExceptionally(e);
            }
        }, true, 0));
        assertSame(vc, done.get(10, TimeUnit.SECONDS));
        orb.destroy();
    }
}
