/*
 * Drives colocated calls through a stub on a servant connected to the ORB. It covers results, the
 * calling thread, the object operations, disconnection and reconnection, disconnection while a
 * call is still running, and calls into a servant whose classes come from a separate class loader.
 */
package com.ibm.CORBA.iiop;

import static org.junit.Assert.*;

import com.ibm.rmi.corba.RemoteCallTest;

import example.Greeting;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ServantObject;

/** Colocated calls, and proxy servants for a servant of another class loader. */
public class LocalCallTest {
    /**
     * Records the thread that runs greet and signals entry; when release is set, the call blocks
     * inside the servant until release is counted down.
     */
    static class Recording extends Greeting.Greeter {
        Thread thread;
        final CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release;

        public String greet(String name) throws Greeting.EmptyName {
            thread = Thread.currentThread();
            entered.countDown();
            try {
                if (release != null) {
                    release.await();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return super.greet(name);
        }
    }

    public interface Where {
        String where();

        void fill(StringHolder h);
    }

    public static class Place extends Greeting.Greeter implements Where {
        public String where() {
            return "here";
        }

        public void fill(StringHolder h) {
            h.value += "!";
        }
    }

    @Test
    public void localCalls() throws Exception {
        com.ibm.rmi.corba.ORB orb = (com.ibm.rmi.corba.ORB) RemoteCallTest.init();
        Recording servant = new Recording();
        orb.connect(servant);
        Greeting.Stub stub = new Greeting.Stub(servant);
        assertEquals("Hello, Ann!", stub.greet("Ann"));
        // The same thread shows that the call ran directly in the caller rather than on a dispatch
        // thread.
        assertSame(Thread.currentThread(), servant.thread);
        assertTrue(stub._is_a(Greeting.ID));
        assertFalse(stub._is_a("IDL:other:1.0"));
        assertFalse(stub._non_existent());
        assertNull(stub._get_interface_def());
        // Stringifying the connected servant and resolving the string back yields the very same
        // servant object.
        assertSame(servant, orb.string_to_object(orb.object_to_string(servant)));

        orb.disconnect(servant);
        try {
            stub.greet("Bo");
            fail();
        } catch (OBJECT_NOT_EXIST expected) {
        }
        assertTrue(stub._non_existent());

        // A new stub is made after reconnecting, and it reports itself local.
        orb.connect(servant);
        Greeting.Stub again = new Greeting.Stub(servant);
        assertTrue(again._is_local());
        assertEquals("Hello, Cy!", again.greet("Cy"));
        orb.destroy();
    }

    @Test
    public void disconnectDuringCall() throws Exception {
        com.ibm.rmi.corba.ORB orb = (com.ibm.rmi.corba.ORB) RemoteCallTest.init();
        final Recording servant = new Recording();
        servant.release = new CountDownLatch(1);
        orb.connect(servant);
        final Greeting.Stub stub = new Greeting.Stub(servant);
        final String[] result = new String[1];
        Thread caller = new Thread(() -> {
            try {
                result[0] = stub.greet("Di");
            } catch (Greeting.EmptyName e) {
                result[0] = e.toString();
            }
        });
        caller.start();
        // Disconnecting only after entered fires guarantees that the call is inside greet at that
        // moment.
        servant.entered.await();
        orb.disconnect(servant);
        assertNotSame(orb.getDisconnectedDelegate(), servant._get_delegate());
        try {
            // New calls are already refused, yet the call in progress still finishes with its
            // normal result.
            stub.greet("Bo");
            fail();
        } catch (OBJECT_NOT_EXIST expected) {
        }
        servant.release.countDown();
        caller.join();
        assertEquals("Hello, Di!", result[0]);
        assertSame(orb.getDisconnectedDelegate(), servant._get_delegate());
        orb.destroy();
    }

    @Test
    public void proxyServant() throws Exception {
        org.omg.CORBA.ORB orb = RemoteCallTest.init();
        URL classes = Greeting.class.getProtectionDomain().getCodeSource().getLocation();
        // With no parent loader, this loader defines the example classes and this class's nested
        // classes itself and sends every other name to the test's loader, so the servant's
        // Greeting and Where types differ from the stub's.
        ClassLoader other = new URLClassLoader(new URL[] {classes}, null) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.matches("example\\..*|.*LocalCallTest\\$.*") ? findClass(name) : LocalCallTest.class.getClassLoader().loadClass(name);
            }
        };
        ObjectImpl servant = (ObjectImpl) other.loadClass(Place.class.getName()).getDeclaredConstructor().newInstance();
        orb.connect(servant);
        Greeting.Stub stub = new Greeting.Stub(servant);
        assertEquals("Hello, Ed!", stub.greet("Ed"));
        try {
            // The servant's EmptyName is caught here as the test loader's class.
            stub.greet("");
            fail();
        } catch (Greeting.EmptyName expected) {
        }
        // Preinvoke with the test loader's Where gives an object usable through that interface;
        // fill turns the caller's holder value "x" into "x!".
        ServantObject so = servant._servant_preinvoke("fill", Where.class);
        StringHolder h = new StringHolder("x");
        ((Where) so.servant).fill(h);
        assertEquals("x!", h.value);
        assertEquals("here", ((Where) so.servant).where());
        servant._servant_postinvoke(so);
        orb.destroy();
    }
}
