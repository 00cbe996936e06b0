/*
 * Checks pass-by-value copying: ProxyUtil.copyObject, copyObjects and ObjectCopier streams from
 * ObjectCopierFactory each give an equal but separate graph of Node objects. The copies helper
 * runs every check against one ORB. The tests run it without the work queue, with the work queue
 * and a value large enough to start the ORB worker, and once copying into a separate class loader.
 * Values that cannot be copied raise MARSHAL.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import com.ibm.rmi.corba.RemoteCallTest;
import com.ibm.rmi.util.ProxyUtil;

import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StringHolder;

/** Pass-by-value copies through ProxyUtil and ObjectCopierFactory. */
public class CopyTest {
    public static class Node implements Serializable {
        public String name;
        public Node next;
        public int[] data;

        /**
         * Arrays.equals treats two null arrays as equal, which the second node of each graph
         * relies on, since only the head gets data.
         */
        public boolean equals(Object o) {
            Node n = (Node) o;
            return name.equals(n.name) && Arrays.equals(data, n.data) && (next == null ? n.next == null : next.equals(n.next));
        }
    }

    static ORB orb(boolean workQueue) {
        return (ORB) RemoteCallTest.init("com.ibm.CORBA.UseWorkQueue", String.valueOf(workQueue));
    }

    /**
     * A two-node chain whose head holds size ints, so size sets how many bytes the head adds to a
     * copy stream.
     */
    static Node graph(int size) {
        Node a = new Node();
        a.name = "a";
        a.data = new int[size];
        a.next = new Node();
        a.next.name = "b";
        return a;
    }

    private void copies(ORB orb, int size) throws Exception {
        Node a = graph(size);
        Node copy = (Node) ProxyUtil.copyObject(a, orb, null, Node.class);
        assertEquals(a, copy);
        assertNotSame(a.next, copy.next);

        // Closing the output stream ends the write before getCopy reads the result back.
        ObjectCopier c = ObjectCopierFactory.create(orb, null, ProxyUtil.class::getClassLoader, a);
        c.getOutputStream().write_value(a);
        c.getOutputStream().close();
        assertEquals(a, c.getCopy());

        StringHolder h = new StringHolder("held");
        assertEquals("held", ((StringHolder) ProxyUtil.copyObject(h, orb, null, null)).value);

        Remote remote = new Remote() {
        };
        Object[] args = {"s", null, remote, new StringHolder("x"), a, 7};
        // null, the Remote object and the boxed 7 come back as the same references, the string as
        // an equal value, and the holder and the Node graph as new copies.
        Object[] out = ProxyUtil.copyObjects(args, orb, null, null, null);
        assertEquals("s", out[0]);
        assertNull(out[1]);
        assertSame(remote, out[2]);
        assertEquals("x", ((StringHolder) out[3]).value);
        assertEquals(a, out[4]);
        assertNotSame(a, out[4]);
        assertSame(args[5], out[5]);

        try {
            // A plain Object does not implement Serializable, so it cannot be copied by value and
            // the call fails with MARSHAL.
            ProxyUtil.copyObject(new Object(), orb, null, null);
            fail();
        } catch (MARSHAL expected) {
        }
    }

    @Test
    public void portableCopier() throws Exception {
        ORB orb = orb(false);
        copies(orb, 10);
        orb.destroy();
    }

    /** A value past the fragment size starts the worker, which reads while the value is written; a failed write ends it. */
    @Test
    public void ibmCopierWithWorker() throws Exception {
        ORB orb = orb(true);
        // Remembers the threads alive before the test, so that only worker threads started here
        // are joined at the end.
        Set<Thread> old = Thread.getAllStackTraces().keySet();
        try {
            // The list holds a plain Object, so this copy fails after the large first value has
            // started the worker; the checks at the end show that the worker still ends.
            ProxyUtil.copyObjects(new Object[] {graph(2000), new ArrayList(Arrays.asList(new Object()))}, orb, null, null, null);
            fail();
        } catch (MARSHAL expected) {
        }
        final ArrayList started = new ArrayList();
        // The first argument runs when the worker starts, so counting its calls shows exactly one
        // start for one large value.
        ColocatedOutputStream os = (ColocatedOutputStream) orb.create_colocated_outputstream(() -> started.add(1), null);
        os.write_value(graph(2000));
        assertEquals(1, started.size());
        copies(orb, 2000);
        orb.destroy();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // destroy is expected to end each such worker; the timed join keeps a stuck worker
            // from hanging the test.
            if (!old.contains(t) && t.getName().equals("ORB worker")) {
                t.join(5000);
                assertFalse(t.isAlive());
            }
        }
    }

    @Test
    public void copyIntoAnotherLoader() throws Exception {
        ORB orb = orb(false);
        URL classes = Node.class.getProtectionDomain().getCodeSource().getLocation();
        // With a null parent and this loadClass, the test's classes are defined afresh from the
        // same code location and every other class comes from the test's own loader, so Node
        // exists twice under two loaders.
        ClassLoader other = new URLClassLoader(new URL[] {classes}, null) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.startsWith("com.ibm.rmi.iiop.CopyTest") ? findClass(name) : getClass().getClassLoader().loadClass(name);
            }
        };
        Object copy = ProxyUtil.copyObject(graph(3), orb, other, null);
        assertEquals(other, copy.getClass().getClassLoader());
        orb.destroy();
    }
}
