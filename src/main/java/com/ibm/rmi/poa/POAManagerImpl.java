package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ServerDelegate;

import java.util.Enumeration;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.TRANSIENT;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAManagerPackage.State;

/**
 * A POA manager, holding at first. Requests wait while it holds, get TRANSIENT while it discards
 * and OBJ_ADAPTER once inactive. It does not wait for requests in progress (the transport does).
 */
public class POAManagerImpl extends LocalObject implements POAManager {
    /**
     * Requests wait from the start until activate is called.
     */
    private State state = State.HOLDING;

    /** The subcontract that ClientDelegate prepares colocated calls with: they meet the state too. */
    final ServerDelegate colocated = new ServerDelegate(null) {
        // Returns no cookie; a colocated call blocks or is refused exactly as a dispatched one is.
        public Object doPreinvoke(Object servant, String operation) {
            enter();
            return null;
        }

        public void doPostinvoke(Object a, Object b, Object c, Object cookie, Object d) {
        }
    };

    public void activate() throws AdapterInactive {
        set(State.ACTIVE);
    }

    public void hold_requests(boolean wait) throws AdapterInactive {
        set(State.HOLDING);
    }

    public void discard_requests(boolean wait) throws AdapterInactive {
        set(State.DISCARDING);
    }

    public void deactivate(boolean etherealize, boolean wait) throws AdapterInactive {
        set(State.INACTIVE);
    }

    public synchronized State get_state() {
        return state;
    }

    private synchronized void set(State s) throws AdapterInactive {
        // INACTIVE is final: every later change throws AdapterInactive.
        if (state == State.INACTIVE) {
            throw new AdapterInactive();
        }
        state = s;
        // Wakes the requests waiting in enter so they read the new state.
        notifyAll();
    }

    synchronized void enter() {
        try {
            while (state == State.HOLDING) {
                wait();
            }
        } catch (InterruptedException e) {
            // refused below while still holding
        }
        // HOLDING left by interrupt is refused with TRANSIENT, the same as DISCARDING.
        if (state != State.ACTIVE) {
            throw state == State.INACTIVE ? new OBJ_ADAPTER("POA manager inactive", 0, CompletionStatus.COMPLETED_NO)
                : new TRANSIENT("POA manager discarding", 0x4F4D0001, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Managers can be shared by POAs; deactivating one a second time throws AdapterInactive, which
     * is ignored here.
     */
    public static void shutdown(com.ibm.rmi.iiop.ORB orb, boolean wait) {
        for (Enumeration e = POAImpl.root(orb).poas.elements(); e.hasMoreElements();) {
            try {
                ((POAImpl) e.nextElement()).manager.deactivate(false, wait);
            } catch (AdapterInactive shared) {
            }
        }
    }
}
