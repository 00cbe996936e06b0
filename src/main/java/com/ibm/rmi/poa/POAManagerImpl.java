package com.ibm.rmi.poa;

import java.util.Enumeration;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.TRANSIENT;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAManagerPackage.State;

/**
 * A POA manager; it starts holding, and inactive is final. Requests wait while it holds; they
 * fail with TRANSIENT while it discards, with OBJ_ADAPTER once inactive. Requests in progress are
 * not waited for (ORB shutdown waits for them in the transport).
 */
public class POAManagerImpl extends LocalObject implements POAManager {
    private State state = State.HOLDING;

    public void activate() throws AdapterInactive {
        set(State.ACTIVE);
    }

    public void hold_requests(boolean waitForCompletion) throws AdapterInactive {
        set(State.HOLDING);
    }

    public void discard_requests(boolean waitForCompletion) throws AdapterInactive {
        set(State.DISCARDING);
    }

    public void deactivate(boolean etherealize, boolean waitForCompletion) throws AdapterInactive {
        set(State.INACTIVE);
    }

    public synchronized State get_state() {
        return state;
    }

    private synchronized void set(State s) throws AdapterInactive {
        if (state == State.INACTIVE) {
            throw new AdapterInactive();
        }
        state = s;
        notifyAll();
    }

    synchronized void enter() {
        try {
            while (state == State.HOLDING) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // refused below while still holding
        }
        if (state != State.ACTIVE) {
            throw state == State.INACTIVE ? new OBJ_ADAPTER("POA manager inactive", 0, CompletionStatus.COMPLETED_NO)
                : new TRANSIENT("POA manager discarding", 0x4F4D0001, CompletionStatus.COMPLETED_NO);
        }
    }

    /** Deactivates the ORB's POA managers. */
    public static void shutdown(com.ibm.rmi.iiop.ORB orb, boolean waitForCompletion) {
        for (Enumeration e = POAImpl.root(orb).poas.elements(); e.hasMoreElements();) {
            try {
                ((POAImpl) e.nextElement()).manager.deactivate(false, waitForCompletion);
            } catch (AdapterInactive shared) {
            }
        }
    }
}
