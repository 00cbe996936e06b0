package com.ibm.CORBA.channel.orb;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;

/**
 * The link between a GIOP channel connection and the ORB.
 */
public interface CallLink {
    /**
     * getGIOPConnectionContext returns whatever was last set here.
     */
    void setGIOPConnectionContext(GIOPConnectionContext ctx);

    GIOPConnectionContext getGIOPConnectionContext();

    /** One message arrived. */
    void processMessage(GIOPMessageContext msgCtx);

    /** The connection failed. */
    void errorResponse(Exception e);
}
