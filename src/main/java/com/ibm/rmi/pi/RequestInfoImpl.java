package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.rmi.corba.ORB;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.IOP.ServiceContext;
import org.omg.Messaging.SYNC_WITH_TARGET;
import org.omg.Messaging.SYNC_WITH_TRANSPORT;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.USER_EXCEPTION;

/**
 * What interceptors learn of a request. The ORB marshals arguments and results through streams,
 * so they are not known here (NO_RESOURCES, as the OMG specifies for that case).
 */
public class RequestInfoImpl extends LocalObject {
    /**
     * The current interception point, set by InterceptorManager.point before the interceptors run.
     */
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

    /** The thread's PICurrent slots before this request, put back when it ends. */
    Any[] threadSlots;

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
        return request.getRequestId();
    }

    public String operation() {
        return request.getOperation();
    }

    public boolean response_expected() {
        return request.isResponseExpected();
    }

    public short sync_scope() {
        return response_expected() ? SYNC_WITH_TARGET.value : SYNC_WITH_TRANSPORT.value;
    }

    private static NO_RESOURCES unknown() {
        return new NO_RESOURCES(0x4f4d0001, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.Dynamic.Parameter[] arguments() {
        throw unknown();
    }

    public org.omg.CORBA.TypeCode[] exceptions() {
        throw unknown();
    }

    public String[] contexts() {
        throw unknown();
    }

    public String[] operation_context() {
        throw unknown();
    }

    public org.omg.CORBA.Any result() {
        throw unknown();
    }

    /** BAD_INV_ORDER (OMG minor 14) when a member is asked at a point where it is not valid. */
    void valid(boolean valid) {
        if (!valid) {
            throw new BAD_INV_ORDER("not valid in state " + state, 0x4f4d000e, CompletionStatus.COMPLETED_NO);
        }
    }

    /** From the exception of an ending point; not valid in send_request (state 1). */
    public short reply_status() {
        valid(state != 1);
        // Checked in this order: null is success, then forward, then system exception. Anything
        // else, ApplicationException or UnknownUserException, counts as USER_EXCEPTION.
        return exception == null ? SUCCESSFUL.value : exception instanceof ForwardRequest ? LOCATION_FORWARD.value
            : exception instanceof SystemException ? SYSTEM_EXCEPTION.value : USER_EXCEPTION.value;
    }

    public org.omg.CORBA.Object forward_reference() {
        // The validity check throws BAD_INV_ORDER before the cast whenever the exception is not a
        // forward.
        valid(exception instanceof ForwardRequest);
        return ((ForwardRequest) exception).forward;
    }

    /** The exception as a system exception: any other is UNKNOWN (OMG minor 1), as it cannot go into an Any. */
    SystemException systemException() {
        return exception instanceof SystemException ? (SystemException) exception
            : new UNKNOWN("user exception", 0x4f4d0001, CompletionStatus.COMPLETED_MAYBE);
    }

    public Any get_slot(int id) throws InvalidSlot {
        // Reads the request's own table, not the thread's. For a client that is the copy from
        // begin; for a server it is the fresh table.
        return InterceptorManager.check(slotTable, id)[id];
    }

    public ServiceContext get_request_service_context(int id) {
        return context(request.getServiceContext(id), id);
    }

    public ServiceContext get_reply_service_context(int id) {
        return context(response == null ? null : response.getServiceContext(id), id);
    }

    static ServiceContext context(com.ibm.CORBA.iiop.ServiceContext sc, int id) {
        // A missing context is BAD_PARAM (OMG minor 26), never null.
        if (sc == null) {
            throw new BAD_PARAM("no service context " + id, 0x4f4d001a, CompletionStatus.COMPLETED_NO);
        }
        // A new OMG ServiceContext is built on each call from the stored context's data.
        return new ServiceContext(id, sc.getContextData());
    }

    public void setException(Throwable t) {
        exception = t;
    }
}
