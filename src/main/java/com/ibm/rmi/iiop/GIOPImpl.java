/*
 * Holds the ORB, the request handler and a transport chosen by usePluggableTransport or
 * useChannelFrameworkTransport. Both transports are built with the ORB's socket queue depth.
 * getConnection maps the host and port of an IOR's profile to a Connection through that transport.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.transport.TransportBase;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.channel.ChannelTransport;

/**
 * The GIOP layer of an ORB over its transport, for both the client and the server role.
 */
public class GIOPImpl implements ClientGIOP, ServerGIOP {
    private final ORB orb;
    private final RequestHandler handler;
    /**
     * Null until one of the two use...Transport methods runs, and getConnection needs it set
     * before it is called.
     */
    private TransportInterface transport;

    public GIOPImpl(ORB orb, RequestHandler handler) {
        this.orb = orb;
        this.handler = handler;
    }

    public TransportInterface getTransportInterface() {
        return transport;
    }

    public void usePluggableTransport() {
        transport = new TransportBase(orb, orb.getSocketQueueDepth());
    }

    public void useChannelFrameworkTransport() {
        transport = new ChannelTransport(orb, orb.getSocketQueueDepth());
    }

    public RequestHandler getRequestHandler() {
        return handler;
    }

    public Connection getConnection(IOR ior) {
        Profile p = ior.getProfile();
        return transport.getConnection(p.getHost(), p.getPort());
    }
}
