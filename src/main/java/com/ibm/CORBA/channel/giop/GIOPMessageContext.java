package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Message;
import com.ibm.CORBA.iiop.ServiceContextList;

/**
 * One GIOP message passing through a GIOP channel.
 */
public interface GIOPMessageContext {
    int getType();

    Message getMessage();

    ServiceContextList getServiceContexts();

    /** The target of a request, after forwarding. */
    IOR getCurrentIOR();

    /** The target of a request as first given. */
    IOR getInitialIOR();

    Object getRequestIdToken();

    /**
     * The GIOP request id. GIOPConnectionContext.finishRequest takes the same id.
     */
    int getRequestId();

    /**
     * False for a oneway request, which gets no reply.
     */
    boolean isResponseExpected();

    byte[] getSendingContextBytes();

    void release();
}
