package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORB;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * A colocated request as the interceptors see it.
 */
public class LocalRequest {
    public LocalRequest(ORB orb, IOR ior, String operation, ClientDelegate delegate, org.omg.CORBA.Object self) {
        throw new NO_IMPLEMENT("interceptors");
    }

    public void runRequestInterceptors1() throws ForwardRequest {
    }

    public void runRequestInterceptors2() throws ForwardRequest {
    }

    public void runResponseInterceptors() throws ForwardRequest {
    }

    public void setException(Throwable t) {
    }
}
