package com.ibm.rmi.channel;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.iiop.ORB;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * An ORB connection's transport over a GIOP channel connection.
 */
public class ChannelTransportConnection implements TransportConnection {
    public ChannelTransportConnection(ORB orb, GIOPConnectionContext ctx, GIOPConnectionKey key) {
        this(orb, ctx);
    }

    public ChannelTransportConnection(ORB orb, GIOPConnectionContext ctx) {
        throw new NO_IMPLEMENT("channel framework transport");
    }

    public void setCallLink(CallLink link) {
    }

    public void write(IIOPOutputStream message) {
    }

    public void close() {
    }
}
