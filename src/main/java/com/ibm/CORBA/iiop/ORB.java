/*
 * Extends the com.ibm.rmi.iiop ORB with the Dynamic Invocation Interface factories. NVLists, named
 * values, exception lists and environments are built from RequestImpl's nested classes. The
 * context, deferred and multiple-request operations throw NO_IMPLEMENT naming the operation.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.RequestImpl;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The ORB that applications name with org.omg.CORBA.ORBClass.
 */
public class ORB extends com.ibm.rmi.iiop.ORB {

    /**
     * The count argument is ignored; only the ORB is given to NVListImpl.
     */
    public org.omg.CORBA.NVList create_list(int count) {
        return new RequestImpl.NVListImpl(this);
    }

    public org.omg.CORBA.NamedValue create_named_value(String name, org.omg.CORBA.Any value, int flags) {
        return new RequestImpl.NamedValueImpl(name, value, flags);
    }

    public org.omg.CORBA.ExceptionList create_exception_list() {
        return new RequestImpl.ExceptionListImpl();
    }

    public org.omg.CORBA.Environment create_environment() {
        return new RequestImpl.EnvironmentImpl();
    }

    // Contexts and deferred requests are not supported.

    public org.omg.CORBA.ContextList create_context_list() {
        throw new NO_IMPLEMENT("create_context_list");
    }

    public org.omg.CORBA.Context get_default_context() {
        throw new NO_IMPLEMENT("get_default_context");
    }

    public void send_multiple_requests_oneway(org.omg.CORBA.Request[] requests) {
        throw new NO_IMPLEMENT("send_multiple_requests_oneway");
    }

    public void send_multiple_requests_deferred(org.omg.CORBA.Request[] requests) {
        throw new NO_IMPLEMENT("send_multiple_requests_deferred");
    }

    /**
     * Throws NO_IMPLEMENT instead of answering false, like every deferred-request operation here.
     */
    public boolean poll_next_response() {
        throw new NO_IMPLEMENT("poll_next_response");
    }

    public org.omg.CORBA.Request get_next_response() {
        throw new NO_IMPLEMENT("get_next_response");
    }
}
