package com.ibm.CORBA.iiop;

/**
 * A servant as a colocated call holds it, with the state of proxy servants and interceptors.
 */
public abstract class ServantObject extends org.omg.CORBA.portable.ServantObject {
    /** The CORBA object of the servant (the Tie's object for a Tie). */
    public Object tie;

    /** The proxy state of the enclosing colocated call on this thread. */
    public ServantObject previousProxy;

    /** The com.ibm.rmi.pi.LocalRequest when interceptors run. */
    public Object localRequest;

    /**
     * Plain public fields, false until set; nothing in this class sets them.
     */
    public boolean byProxy;

    public boolean typeMismatch;

    /** The servant record whose request counter this call holds. */
    public abstract org.omg.CORBA.portable.ServantObject getLocalServantObject();
}
