package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;

import java.io.IOException;

/**
 * A connection of the GIOP channel.
 */
public abstract class GIOPConnection implements TCPConnectionContext, GIOPConnectionContext {
    public abstract ServiceContext[] getReplyServiceContexts();

    public abstract ServiceContext[] getRequestServiceContexts(IOR ior, byte major, byte minor);

    public abstract boolean isPostInitialRequestContexts();

    public abstract void storeNonBootstrapRequest(Object requestIdToken);

    public abstract boolean isPostInitialReplyContexts();

    public abstract void setPostInitialReplyContexts();

    public abstract void obtainPermissionToWrite() throws IOException;

    public abstract void relinquishPermissionToWrite();

    public abstract void closeConnection(Exception e);
}
