package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.ServiceContext;

import java.util.concurrent.atomic.AtomicInteger;

import org.omg.PortableInterceptor.ForwardRequest;

/**
 * A colocated request as the server interceptors see it: servant_preinvoke runs
 * receive_request_service_contexts and receive_request, servant_postinvoke the ending point.
 * It carries no service contexts.
 */
public class LocalRequest implements Request {
    private static final AtomicInteger ids = new AtomicInteger();

    private final int id = ids.incrementAndGet();
    private final IOR ior;
    private final String operation;
    private final InterceptorManager pi;
    private final ServerRequestInfoImpl info;

    public LocalRequest(ORB orb, IOR ior, String operation, ClientDelegate delegate, org.omg.CORBA.Object self) {
        this.ior = ior;
        this.operation = operation;
        pi = (InterceptorManager) orb.getInterceptorManager();
        info = pi.begin(this, null, true, delegate.getTarget());
    }

    public void runRequestInterceptors1() throws ForwardRequest {
        pi.point(info, 8);
    }

    public void runRequestInterceptors2() throws ForwardRequest {
        pi.point(info, 9);
    }

    public void runResponseInterceptors() throws ForwardRequest {
        pi.end(info, null, info.exception);
    }

    public void setException(Throwable t) {
        info.setException(t);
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
        return null;
    }

    public String getOperation() {
        return operation;
    }

    public int getRequestId() {
        return id;
    }

    public boolean isResponseExpected() {
        return true;
    }
}
