package com.ibm.rmi.poa;

/**
 * A POA manager.
 */
public class POAManagerImpl {
    /** Deactivates the ORB's POA managers. */
    public static void shutdown(com.ibm.rmi.iiop.ORB orb, boolean waitForCompletion) {
    }
}
