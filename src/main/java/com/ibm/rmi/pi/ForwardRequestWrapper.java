package com.ibm.rmi.pi;

import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Carries a ForwardRequest raised in a server interception point out of the dispatch.
 */
public class ForwardRequestWrapper extends RuntimeException {
    /**
     * Unchecked, so it can pass through code that cannot declare the checked ForwardRequest.
     */
    public final ForwardRequest forward;

    public ForwardRequestWrapper(ForwardRequest forward) {
        super(forward);
        this.forward = forward;
    }
}
