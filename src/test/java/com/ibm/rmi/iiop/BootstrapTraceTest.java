/*
 * Covers two client-side features: resolving initial references from another ORB's bootstrap port,
 * and the communication trace written to System.err. The first test takes a free port and gives it
 * to the server as BootstrapPort and to the client as ORBInitialPort. The second swaps System.err
 * for a buffer and checks the trace of one call. It then disables the trace and checks that the
 * next call prints nothing.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import com.ibm.rmi.corba.RemoteCallTest;

import example.Greeting;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.Test;
import org.omg.CORBA.ORBPackage.InvalidName;

/** Initial references from another ORB; the communication trace. */
public class BootstrapTraceTest {
    @Test
    public void initialReferencesFromAnotherOrb() throws Exception {
        // Binding port 0 yields a port that is free now; it is closed at once so that the server
        // ORB can listen on it.
        ServerSocket free = new ServerSocket(0);
        String port = String.valueOf(free.getLocalPort());
        free.close();
        ORB server = (ORB) RemoteCallTest.init("com.ibm.CORBA.BootstrapPort", port);
        Greeting.Greeter servant = new Greeting.Greeter();
        server.connect(servant);
        server.register_initial_reference("Greeter", servant);

        ORB client = (ORB) RemoteCallTest.init("org.omg.CORBA.ORBInitialHost", "127.0.0.1", "org.omg.CORBA.ORBInitialPort", port);
        Greeting.Stub stub = new Greeting.Stub(client.resolve_initial_references("Greeter"));
        assertEquals("Hello, Ann!", stub.greet("Ann"));
        try {
            client.resolve_initial_references("Unknown");
            fail();
        } catch (InvalidName expected) {
        }
        client.destroy();
        server.destroy();
    }

    @Test
    public void commTrace() throws Exception {
        ORB server = (ORB) RemoteCallTest.init();
        ORB client = (ORB) RemoteCallTest.init("com.ibm.CORBA.CommTrace", "true");
        Greeting.Greeter servant = new Greeting.Greeter();
        server.connect(servant);
        Greeting.Stub stub = new Greeting.Stub(client.string_to_object(server.object_to_string(servant)));
        PrintStream err = System.err;
        ByteArrayOutputStream traced = new ByteArrayOutputStream();
        // The autoflush PrintStream puts each trace line into traced as soon as it is written; the
        // finally block restores the real System.err even if an assertion fails.
        System.setErr(new PrintStream(traced, true));
        try {
            stub.greet("Ann");
            String dump = traced.toString();
            // The first traced call carries request id 0, so both the request summary and the
            // reply summary name it; the next check asks for the bytes in hex as well.
            assertTrue(dump, dump.contains("GIOP Request request id 0 size ") && dump.contains("GIOP Reply request id 0"));
            assertTrue(dump.contains(" 47 49 4f 50 01 02 00 00"));
            client.disableCommTrace();
            traced.reset();
            stub.greet("Bo");
            assertFalse(traced.toString().contains("GIOP"));
        } finally {
            System.setErr(err);
        }
        client.destroy();
        server.destroy();
    }
}
