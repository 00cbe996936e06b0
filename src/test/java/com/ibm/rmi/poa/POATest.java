/*
 * Tests POA servants reached two ways: from a second ORB through a stringified reference, and
 * colocated on the server ORB. It also tests how the POA manager's states treat requests. Each
 * test has its own server and client ORB, which it destroys at its end. `remote` builds a
 * client-side stub for any server reference. `servants` covers activation under system and user
 * ids, deactivation, and destroying a POA subtree. `managerStates` uses `held` to park calls on
 * other threads while the manager holds, then moves it through active, discarding, holding and
 * inactive.
 */
package com.ibm.rmi.poa;

import static org.junit.Assert.*;

import com.ibm.rmi.corba.RemoteCallTest;

import example.Greeting;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.*;
import org.omg.PortableServer.*;
import org.omg.PortableServer.POAManagerPackage.*;
import org.omg.PortableServer.POAPackage.*;

/** POA servants called from another ORB and colocated; the POA manager's states. */
public class POATest {
    /** A servant as an IDL compiler generates it. */
    public static class GreeterPOA extends Servant implements InvokeHandler, Greeting.Operations {
        /**
         * Reports Greeting.ID as the servant's only repository id, whatever the POA or object id.
         */
        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] {Greeting.ID};
        }

        public String greet(String name) {
            return "Hi, " + name;
        }

        /**
         * Handles every operation as greet without looking at op: it reads one string argument and
         * writes the greeting into the reply that rh creates.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            OutputStream out = rh.createReply();
            out.write_string(greet(in.read_string()));
            return out;
        }
    }

    /**
     * JUnit makes a new instance for each test method, so each test gets fresh ORBs in these
     * fields.
     */
    private ORB server = RemoteCallTest.init();
    private ORB client = RemoteCallTest.init();

    /**
     * Stringifying on the server and parsing on the client gives a stub whose calls cross between
     * the two ORBs instead of staying colocated.
     */
    private Greeting.Stub remote(org.omg.CORBA.Object ref) {
        return new Greeting.Stub(client.string_to_object(server.object_to_string(ref)));
    }

    @Test
    public void servants() throws Exception {
        POA root = (POA) server.resolve_initial_references("RootPOA");
        POA child = root.create_POA("child", root.the_POAManager(),
            new Policy[] {root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID)});
        GreeterPOA a = new GreeterPOA();
        GreeterPOA b = new GreeterPOA();
        byte[] idA = root.activate_object(a);
        child.activate_object_with_id("b".getBytes(), b);
        root.the_POAManager().activate();
        org.omg.CORBA.Object refA = root.servant_to_reference(a);
        assertArrayEquals(idA, root.reference_to_id(refA));
        // b is already active in child, so _this_object yields its reference, and a stub on the
        // server ORB is local.
        Greeting.Stub local = new Greeting.Stub(b._this_object());
        assertTrue(local._is_local());
        assertEquals("Hi, Ann", local.greet("Ann"));
        Greeting.Stub stubA = remote(refA);
        assertEquals("Hi, Bo", stubA.greet("Bo"));
        // implicit activation: the root POA's default, not a child's
        assertEquals("Hi, Di", remote(new GreeterPOA()._this_object(server)).greet("Di"));
        try {
            // The child sets no implicit activation policy, so an unactivated servant has no id
            // there.
            child.servant_to_id(new GreeterPOA());
            fail();
        } catch (ServantNotActive expected) {
        }
        try {
            child.activate_object(new GreeterPOA());
            fail();
        } catch (WrongPolicy expected) {
        }
        root.deactivate_object(idA);
        assertTrue(a._non_existent());
        // a POA tree: found by name, destroyed with its children and their objects
        assertSame(child, root.find_POA("child", false));
        // A null manager gives grand a manager of its own; stubC is only called after the destroy.
        POA grand = child.create_POA("grand", null, new Policy[0]);
        Greeting.Stub stubC = new Greeting.Stub(grand.id_to_reference(grand.activate_object(new GreeterPOA())));
        // Destroying child also destroys grand, taking b and the grand object with them.
        child.destroy(false, true);
        try {
            root.find_POA("child", false);
            fail();
        } catch (AdapterNonExistent expected) {
        }
        try {
            root.id_to_reference(idA);
            fail();
        } catch (ObjectNotActive expected) {
        }
        // stubA and refA were deactivated in the root; stubC and local lived in the destroyed
        // subtree.
        for (Greeting.Stub gone : new Greeting.Stub[] {stubA, new Greeting.Stub(refA), stubC, local}) {
            try {
                gone.greet("Ed");
                fail();
            } catch (OBJECT_NOT_EXIST expected) {
            }
        }
        client.destroy();
        server.destroy();
    }

    /**
     * Starts greet("Al") on a new thread and checks it is still waiting after 300 ms, which
     * requires the manager to be holding; the caller reads the outcome from the returned task.
     */
    private static FutureTask<String> held(Greeting.Stub stub) throws InterruptedException {
        FutureTask<String> call = new FutureTask<>(() -> stub.greet("Al"));
        new Thread(call).start();
        Thread.sleep(300);
        assertFalse(call.isDone());
        return call;
    }

    @Test
    public void managerStates() throws Exception {
        POA root = (POA) server.resolve_initial_references("RootPOA");
        POAManager m = root.the_POAManager();
        POAManager other = root.create_POA("other", null, new Policy[0]).the_POAManager();
        // Passing the ORB activates the servant implicitly on the root POA.
        org.omg.CORBA.Object ref = new GreeterPOA()._this_object(server);
        Greeting.Stub[] stubs = {remote(ref), new Greeting.Stub(ref)}; // remote, colocated
        // m has not been activated yet, so both calls wait.
        FutureTask<String> call = held(stubs[0]), near = held(stubs[1]);
        m.activate();
        assertEquals("Hi, Al", call.get(5, TimeUnit.SECONDS));
        assertEquals("Hi, Al", near.get(5, TimeUnit.SECONDS));
        // While discarding, new requests fail with TRANSIENT, both remote and colocated.
        m.discard_requests(false);
        for (Greeting.Stub stub : stubs) {
            try {
                stub.greet("Bo");
                fail();
            } catch (TRANSIENT expected) {
            }
        }
        m.hold_requests(false);
        call = held(stubs[0]);
        near = held(stubs[1]);
        // Deactivating fails the waiting calls with OBJ_ADAPTER, which the task wraps in an
        // ExecutionException.
        m.deactivate(false, true);
        for (FutureTask<String> held : new FutureTask[] {call, near}) {
            try {
                held.get(5, TimeUnit.SECONDS);
                fail();
            } catch (ExecutionException e) {
                assertTrue(e.getCause() instanceof OBJ_ADAPTER);
            }
        }
        try {
            // INACTIVE cannot be left, so activate throws AdapterInactive.
            m.activate();
            fail();
        } catch (AdapterInactive expected) {
        }
        assertEquals(State.HOLDING, other.get_state());
        server.shutdown(true);
        assertEquals(State.INACTIVE, other.get_state());
        client.destroy();
        server.destroy();
    }
}
