package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.ServiceContextList;

import java.util.concurrent.atomic.AtomicInteger;

import org.omg.PortableInterceptor.ForwardRequest;

/**
 * A colocated request as the interceptors see it: servant_preinvoke runs send_request,
 * receive_request_service_contexts and receive_request, servant_postinvoke the server's ending
 * point and then the client's. It carries the service contexts that send_request adds.
 */
public class LocalRequest implements Request {
    /**
     * Ids are shared by every LocalRequest of the class, and the first one is 1.
     */
    private static final AtomicInteger ids = new AtomicInteger();

    private final int id = ids.incrementAndGet();
    private final IOR ior;
    private final String operation;
    private final InterceptorManager pi;
    private final Object target;
    private final ClientRequestInfoImpl client;
    private ServerRequestInfoImpl info;
    private final ServiceContextList contexts = new ServiceContextList();
    private Throwable exception;

    public LocalRequest(ORB orb, IOR ior, String operation, ClientDelegate delegate, org.omg.CORBA.Object self) {
        this.ior = ior;
        this.operation = operation;
        pi = (InterceptorManager) orb.getInterceptorManager();
        target = delegate.getTarget();
        // Null without client interceptors, and point and end then do nothing for the client side.
        client = pi.begin(this, contexts, self, ior);
    }

    public void runRequestInterceptors1() throws ForwardRequest {
        pi.point(client, 1);
        info = pi.begin(this, null, true, target); // the server side starts once send_request is done
        pi.point(info, 8);
    }

    public void runRequestInterceptors2() throws ForwardRequest {
        pi.point(info, 9);
    }

    /** A forward, from either side, is thrown again after the client's ending point. */
    public void runResponseInterceptors() throws ForwardRequest {
        try {
            // info is null without server interceptors, and end then returns at once.
            pi.end(info, null, exception);
        } catch (ForwardRequest e) {
            // The server's forward becomes the client's failure. The client thus ends in
            // receive_other, and end throws the forward again.
            exception = e;
        }
        pi.end(client, null, exception, null);
    }

    public void setException(Throwable t) {
        exception = t;
    }

    public boolean isConnectionless() {
        return false;
    }

    public ObjectKey getObjectKeyObject() {
        return ior.getProfile().getObjectKeyObject();
    }

    public byte[] getAdapterId() {
        return getObjectKeyObject().getPOAName();
    }

    public ServiceContext getServiceContext(int id) {
        return contexts.get(id);
    }

    public String getOperation() {
        return operation;
    }

    public int getRequestId() {
        return id;
    }

    public boolean isResponseExpected() {
        // Colocated calls always count as two-way, so sync_scope is SYNC_WITH_TARGET.
        return true;
    }
}
