/*
 * Holds the ORB setup and helper checks that the other remote-call tests reuse, plus its own test
 * of a stubbed call between two ORBs on the loopback address. init builds the properties.
 * exceptions checks a user and a system exception through a stub. closed shuts the server down and
 * then destroys both ORBs, so it must be the last use of them.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import example.Greeting;

import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/** A client ORB calls an object served by another ORB over 127.0.0.1. */
public class RemoteCallTest {
    /** An ORB as an application starts it, on 127.0.0.1, with more properties as name, value pairs. */
    public static org.omg.CORBA.ORB init(String... props) {
        Properties p = new Properties();
        p.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.setProperty("com.ibm.CORBA.LocalHost", "127.0.0.1");
        // props alternates names and values; an odd count makes props[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a pair may override the defaults set above.
        for (int i = 0; i < props.length; i += 2) {
            p.setProperty(props[i], props[i + 1]);
        }
        return org.omg.CORBA.ORB.init(new String[0], p);
    }

    /** The servant's user exception, and a system exception for an unknown operation, reach the caller. */
    public static void exceptions(Greeting.Stub stub) throws Exception {
        try {
            stub.greet("");
            fail();
        } catch (Greeting.EmptyName expected) {
        }
        try {
            // The stub has no method for this operation, so it is sent through the raw request
            // path, and the servant does not implement it.
            stub._invoke(stub._request("shout", true));
            fail();
        } catch (BAD_OPERATION expected) {
        }
    }

    /** Once the server ORB is shut down, a call reports COMM_FAILURE. */
    public static void closed(org.omg.CORBA.ORB server, org.omg.CORBA.ORB client, Greeting.Stub stub) throws Exception {
        server.shutdown(true);
        try {
            stub.greet("Cy");
            fail();
        } catch (COMM_FAILURE expected) {
        }
        client.destroy();
        server.destroy();
    }

    @Test
    public void remoteCalls() throws Exception {
        org.omg.CORBA.ORB server = init();
        org.omg.CORBA.ORB client = init();
        Greeting.Greeter servant = new Greeting.Greeter();
        server.connect(servant);
        org.omg.CORBA.Object ref = client.string_to_object(server.object_to_string(servant));
        assertFalse(((ObjectImpl) ref)._is_local());
        Greeting.Stub stub = new Greeting.Stub(ref);

        assertEquals("Hello, Ann!", stub.greet("Ann"));
        exceptions(stub);
        // false means no response is expected, so _invoke gives back no reply stream for this
        // oneway call.
        OutputStream oneway = stub._request("greet", false);
        oneway.write_string("nobody");
        assertNull(stub._invoke(oneway));
        assertTrue(stub._is_a(Greeting.ID));
        assertFalse(stub._is_a("IDL:other:1.0"));
        assertFalse(stub._non_existent());

        com.ibm.rmi.iiop.ORB c = (com.ibm.rmi.iiop.ORB) client;
        // Each ORB started without a fixed ServerId gets its own id, and its ORB id is then that
        // id in hex.
        assertNotEquals(((com.ibm.rmi.iiop.ORB) server).getServerId(), c.getServerId()); // transient ids
        assertEquals(Integer.toHexString(c.getServerId()), c.getORBId());
        // Fetching the connection before and after another call shows that the client reuses one
        // connection per target instead of opening one per request.
        com.ibm.rmi.iiop.Connection conn = c.getClientGIOP().getConnection(c.objectToIOR(ref));
        assertEquals("Hello, Bo!", stub.greet("Bo"));
        assertSame(conn, c.getClientGIOP().getConnection(c.objectToIOR(ref)));

        closed(server, client, stub);
    }
}
