package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.rmi.corba.ORB;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.PortableInterceptor.InvalidSlot;

/**
 * What interceptors learn of a request.
 */
public class RequestInfoImpl extends LocalObject {
    protected int state;
    protected ORB orb;
    protected Throwable exception;
    protected Object target;
    protected Request request;
    protected RequestMessage header;
    protected Object connData;
    protected boolean isLocal;
    protected Any[] slotTable;
    protected ServerResponse response;

    public RequestInfoImpl(ORB orb, Request request, RequestMessage header, Object target, Object connData,
                           boolean isLocal) {
        this.orb = orb;
        this.request = request;
        this.header = header;
        this.target = target;
        this.connData = connData;
        this.isLocal = isLocal;
    }

    public int request_id() {
        throw new NO_IMPLEMENT("interceptors");
    }

    public String operation() {
        throw new NO_IMPLEMENT("interceptors");
    }

    public boolean response_expected() {
        throw new NO_IMPLEMENT("interceptors");
    }

    public short sync_scope() {
        throw new NO_IMPLEMENT("interceptors");
    }

    public org.omg.Dynamic.Parameter[] arguments() {
        throw new NO_IMPLEMENT("interceptors");
    }

    public org.omg.CORBA.TypeCode[] exceptions() {
        throw new NO_IMPLEMENT("interceptors");
    }

    public String[] contexts() {
        throw new NO_IMPLEMENT("interceptors");
    }

    public String[] operation_context() {
        throw new NO_IMPLEMENT("interceptors");
    }

    public org.omg.CORBA.Any result() {
        throw new NO_IMPLEMENT("interceptors");
    }

    public short reply_status() {
        throw new NO_IMPLEMENT("interceptors");
    }

    public org.omg.CORBA.Object forward_reference() {
        throw new NO_IMPLEMENT("interceptors");
    }

    public Any get_slot(int id) throws InvalidSlot {
        throw new NO_IMPLEMENT("interceptors");
    }

    public org.omg.IOP.ServiceContext get_request_service_context(int id) {
        throw new NO_IMPLEMENT("interceptors");
    }

    public org.omg.IOP.ServiceContext get_reply_service_context(int id) {
        throw new NO_IMPLEMENT("interceptors");
    }

    public void setException(Throwable t) {
        exception = t;
    }
}
