/*
 * Plays a GIOP 1.2 peer on a raw socket. send builds each message with IIOPOutputStream and a
 * Message header. receive reads one message back and checks its type, request id and reply status.
 * The test walks through a call, a user exception, an unknown operation, an unknown object key, a
 * oneway call and two locate requests. It then shuts the ORB down and expects a close message and
 * a closed listener. orb and socket are set at the start of the test and used by both helpers.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.RemoteCallTest;

import example.Greeting;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.Test;

/** A peer speaking GIOP 1.2 over a plain socket to an object exported with orb.connect. */
public class ServeTest {
    private ORB orb;
    private Socket socket;

    /**
     * The header fields are set on out.message before the argument is written, and toMessageBytes
     * yields the whole message, header included, for a single write.
     */
    private void send(int type, int id, boolean response, ObjectKey key, String op, String arg) throws IOException {
        IIOPOutputStream out = new IIOPOutputStream(orb, null);
        out.message = Message.create(type);
        out.message.requestId = id;
        out.message.responseExpected = response;
        out.message.key = key;
        out.message.operation = op;
        if (arg != null) {
            out.write_string(arg);
        }
        socket.getOutputStream().write(out.toMessageBytes());
    }

    /** The next message: its reader, past the header. */
    private CDRInputStream receive(int type, int id, int status) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] b = new byte[12];
        in.readFully(b);
        // The body length is read from the 12-byte header with ByteBuffer, which is big-endian by
        // default, so this length is right only for big-endian messages.
        byte[] m = java.util.Arrays.copyOf(b, 12 + ByteBuffer.wrap(b).getInt(8));
        in.readFully(m, 12, m.length - 12);
        assertEquals(type, m[7]);
        CDRInputStream r = new CDRInputStream(orb, m, m.length);
        Message reply = Message.read(r, m[4], m[5], m[7]);
        assertEquals(id, reply.requestId);
        if (reply instanceof ReplyMessage) {
            assertEquals(status, ((ReplyMessage) reply).status);
        }
        // Message.read leaves the index after the header; when a body follows, it is aligned to 8
        // before the caller reads it, and an empty body is left alone.
        if (r.index < r.count) {
            r.align(8);
        }
        return r;
    }

    @Test
    public void serveOverSocket() throws Exception {
        orb = (ORB) RemoteCallTest.init();
        Greeting.Greeter servant = new Greeting.Greeter();
        orb.connect(servant);
        Profile p = orb.objectToIOR(servant).getProfile();
        ObjectKey key = p.getObjectKeyObject();
        socket = new Socket(p.getHost(), p.getPort());

        send(Message.REQUEST, 1, true, key, "greet", "Ann");
        assertEquals("Hello, Ann!", receive(Message.REPLY, 1, 0).read_string());
        send(Message.REQUEST, 2, true, key, "greet", "");
        // Reply status 1 carries the user exception's repository id and status 2 a system
        // exception's, as this check and the next two show.
        assertEquals(Greeting.EmptyName.ID, receive(Message.REPLY, 2, 1).read_string());
        send(Message.REQUEST, 3, true, key, "shout", "");
        assertEquals("IDL:omg.org/CORBA/BAD_OPERATION:1.0", receive(Message.REPLY, 3, 2).read_string());
        send(Message.REQUEST, 4, true, new ObjectKey("nobody".getBytes()), "greet", "Bo");
        assertEquals("IDL:omg.org/CORBA/OBJ_ADAPTER:1.0", receive(Message.REPLY, 4, 2).read_string());
        send(Message.REQUEST, 5, false, key, "greet", "oneway");
        send(Message.LOCATE_REQUEST, 6, true, key, null, null);
        receive(Message.LOCATE_REPLY, 6, 1);
        // The two locate replies differ: the exported servant's key gets 1, while a key built from
        // this ORB's server id with an unknown name gets 0.
        send(Message.LOCATE_REQUEST, 7, true, new ObjectKey(orb.getServerId(), 0, null, "9".getBytes()), null, null);
        receive(Message.LOCATE_REPLY, 7, 0);

        // After shutdown the server sends CLOSE_CONNECTION with request id 0 on the open socket;
        // the -1 is never compared, because that message is not a ReplyMessage.
        orb.shutdown(true);
        receive(Message.CLOSE_CONNECTION, 0, -1);
        try {
            new Socket(p.getHost(), p.getPort()).close();
            fail("the listener is still open");
        } catch (IOException expected) {
        }
        orb.destroy();
    }
}
