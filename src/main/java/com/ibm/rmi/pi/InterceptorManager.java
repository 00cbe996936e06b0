package com.ibm.rmi.pi;

import com.ibm.rmi.corba.ORB;

import org.omg.PortableInterceptor.Interceptor;

/**
 * The ORB's portable interceptors.
 */
public class InterceptorManager {
    public InterceptorManager(ORB orb) {
    }

    public boolean haveLocalClientInterceptors() {
        return false;
    }

    public boolean haveLocalServerInterceptors() {
        return false;
    }

    public Interceptor[] getInterceptors() {
        return new Interceptor[0];
    }
}
