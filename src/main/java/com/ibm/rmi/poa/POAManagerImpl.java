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
 * A POA manager: while holding it keeps requests waiting, while discarding it refuses them with
 * TRANSIENT, once inactive with OBJ_ADAPTER. It starts holding; inactive is final.
 */
public class POAManagerImpl extends LocalObject implements POAManager {
    private State state = State.HOLDING;
    private int requests;

    public void activate() throws AdapterInactive {
        set(State.ACTIVE, false);
    }

    public void hold_requests(boolean waitForCompletion) throws AdapterInactive {
        set(State.HOLDING, waitForCompletion);
    }

    public void discard_requests(boolean waitForCompletion) throws AdapterInactive {
        set(State.DISCARDING, waitForCompletion);
    }

    public void deactivate(boolean etherealize, boolean waitForCompletion) throws AdapterInactive {
        set(State.INACTIVE, waitForCompletion);
    }

    public synchronized State get_state() {
        return state;
    }

    /** Moves to the state, then waits, if asked, until no request is running. */
    private synchronized void set(State s, boolean waitForCompletion) throws AdapterInactive {
        if (state == State.INACTIVE) {
            throw new AdapterInactive();
        }
        state = s;
        notifyAll();
        try {
            while (waitForCompletion && requests > 0) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Lets a request in, after waiting while holding. */
    synchronized void enter() {
        try {
            while (state == State.HOLDING) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (state == State.INACTIVE) {
            throw new OBJ_ADAPTER("POA manager inactive", 0, CompletionStatus.COMPLETED_NO);
        }
        if (state != State.ACTIVE) {
            throw new TRANSIENT("POA manager discarding", 0x4F4D0001, CompletionStatus.COMPLETED_NO);
        }
        requests++;
    }

    synchronized void exit() {
        if (--requests == 0) {
            notifyAll();
        }
    }

    /** Deactivates the ORB's POA managers. */
    public static void shutdown(com.ibm.rmi.iiop.ORB orb, boolean waitForCompletion) {
        for (Enumeration e = POAImpl.root(orb).poas.elements(); e.hasMoreElements();) {
            try {
                ((POAImpl) e.nextElement()).manager.deactivate(false, waitForCompletion);
            } catch (AdapterInactive alreadyInactive) {
                // a manager shared by several POAs, or deactivated before
            }
        }
    }
}
