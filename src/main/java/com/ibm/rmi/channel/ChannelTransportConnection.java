/*
 * Adapts a GIOP channel connection context to the TransportConnection that an ORB Connection
 * writes through. Each message is wrapped in a message context and written for the call link set
 * last.
 */
package com.ibm.rmi.channel;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.iiop.ORB;

import java.io.IOException;

/**
 * An ORB connection's transport over a GIOP channel connection: messages go out through the
 * connection context on behalf of the call link.
 */
public class ChannelTransportConnection implements TransportConnection {
    private final GIOPConnectionContext ctx;
    private CallLink link;

    public ChannelTransportConnection(ORB orb, GIOPConnectionContext ctx, GIOPConnectionKey key) {
        // The key is not kept.
        this(orb, ctx);
    }

    public ChannelTransportConnection(ORB orb, GIOPConnectionContext ctx) {
        this.ctx = ctx;
    }

    public void setCallLink(CallLink link) {
        this.link = link;
    }

    public void write(IIOPOutputStream message) throws IOException {
        // Until setCallLink is called, messages are written with a null call link.
        ctx.writeMessage(link, new GIOPMessageContextBase(message), 0);
    }

    public void close() {
        // Closes with no exception as the cause.
        ctx.closeConnection(null);
    }

    public String toString() {
        return ctx.toString();
    }
}
