package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ServantObject;

/**
 * A servant record with its count of colocated requests in progress, or one call's view of such
 * a record.
 */
public class ServantObjectImpl extends ServantObject {
    /** Whether the ServerDelegate prepared the servant for this call, and its cookie. */
    public boolean preinvoked;
    public Object cookie;

    private final ServantObjectImpl record;
    private int requests;

    public ServantObjectImpl(ORB orb) {
        // A record is its own record, so getLocalServantObject returns the record whether it is
        // called on the record or on a view.
        record = this;
    }

    /** A call's view of record. */
    public ServantObjectImpl(ORB orb, ServantObjectImpl record) {
        // tie and servant are copied once, when the view is made.
        this.record = record;
        tie = record.tie;
        servant = record.servant;
    }

    public org.omg.CORBA.portable.ServantObject getLocalServantObject() {
        return record;
    }

    public synchronized int requestCount() {
        return requests;
    }

    public synchronized int incrementRequestCounter() {
        return ++requests;
    }

    public synchronized int decrementRequestCounter() {
        return --requests;
    }
}
