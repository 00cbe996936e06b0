/*
 * Drives one ORB through its whole lifecycle: init from properties and an ORB id, registering and
 * looking up initial references, a second ORB seeded with -ORBInitRef strings and run by two
 * threads, then shutdown and destroy. The getState checks tie each step to a state number. The
 * BAD_INV_ORDER checks show that run and resolve_initial_references are refused after shutdown,
 * both with the same minor code.
 */
package com.ibm.CORBA.iiop;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ObjectImpl;

/** Start an ORB as an application does, use it, shut it down and destroy it. */
public class ORBTest {
    @Test
    public void lifecycle() throws Exception {
        Properties p = new Properties();
        p.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.setProperty("com.ibm.CORBA.ServerId", "77");
        // The -ORBId argument sets what getORBId returns, and the ServerId property, given as a
        // string, is read back as the int 77.
        org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init(new String[] {"-ORBId", "test"}, p);
        com.ibm.rmi.corba.ORB o = (com.ibm.rmi.corba.ORB) orb;
        assertTrue(orb instanceof ORB);
        assertEquals("test", o.getORBId());
        assertEquals(77, o.getServerId());
        // State 1 holds right after init; the checks at the end expect 4 after shutdown and 5
        // after destroy.
        assertEquals(1, o.getState());

        org.omg.CORBA.Object root = orb.resolve_initial_references("RootPOA");
        o.register_initial_reference("Mine", root);
        assertSame(root, orb.resolve_initial_references("Mine"));
        assertTrue(Arrays.asList(orb.list_initial_services()).containsAll(Arrays.asList("RootPOA", "Mine")));
        try {
            orb.resolve_initial_references("Unknown");
            fail();
        } catch (InvalidName expected) {
        }
        try { // already resolved, through its CurrentCreator
            o.register_initial_reference("PICurrent", root);
            fail();
        } catch (InvalidName expected) {
        }

        // Every -ORBInitRef registers its name; every thread in run() returns at shutdown.
        String g1 = new com.ibm.rmi.IOR(o, "IDL:G1:1.0", null).stringify();
        String g2 = new com.ibm.rmi.IOR(o, "IDL:G2:1.0", null).stringify();
        // orb2 reuses the properties p but gets no -ORBId, so its only extra references are G1 and
        // G2, each built from a stringified IOR of the first ORB.
        org.omg.CORBA.ORB orb2 = org.omg.CORBA.ORB.init(new String[] {"-ORBInitRef", "G1=" + g1, "-ORBInitRef", "G2=" + g2}, p);
        assertEquals("IDL:G1:1.0", ((ObjectImpl) orb2.resolve_initial_references("G1"))._ids()[0]);
        assertEquals("IDL:G2:1.0", ((ObjectImpl) orb2.resolve_initial_references("G2"))._ids()[0]);
        assertTrue(Arrays.asList(orb2.list_initial_services()).containsAll(Arrays.asList("G1", "G2")));
        Thread[] runs = {new Thread(orb2::run), new Thread(orb2::run)};
        for (Thread t : runs) {
            t.start();
            // Waits until each thread is parked inside run, so that shutdown has blocked callers
            // to release; without this loop shutdown could come first and the joins below would
            // prove nothing.
            while (t.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
        }
        // true waits for completion, and both run threads must then return within the 5-second
        // joins.
        orb2.shutdown(true);
        for (Thread t : runs) {
            t.join(5000);
            assertFalse(t.isAlive());
        }
        try {
            orb2.run();
            fail();
        } catch (BAD_INV_ORDER expected) {
            assertEquals(0x4F4D0004, expected.minor);
        }
        orb2.destroy();

        orb.shutdown(true);
        assertEquals(4, o.getState());
        try {
            orb.resolve_initial_references("RootPOA");
            fail();
        } catch (BAD_INV_ORDER expected) {
            assertEquals(0x4F4D0004, expected.minor);
        }
        orb.destroy();
        assertEquals(5, o.getState());
    }
}
