/*
 * Keeps TransportBase's listener map, table and getConnection logic but replaces how sockets are
 * accepted and opened. Each accepted or client socket gets a GIOPConnection on one shared
 * configuration, with a server or client ORB call link. Shutdown first stops the listeners and the
 * table, then closes every GIOP connection still open.
 */
package com.ibm.rmi.channel;

import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.transport.TransportBase;
import com.ibm.rmi.channel.giop.GIOPChannelConfig;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.channel.orb.ORBChannelHelper;
import com.ibm.rmi.channel.orb.ORBClientCallLink;
import com.ibm.rmi.channel.orb.ORBServerCallLink;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.transport.ConnectionTableImpl;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.VirtualConnectionFactory;
import com.ibm.wsspi.tcp.channel.TCPChannel;

import java.io.Closeable;
import java.net.ServerSocket;
import java.util.Collections;

/**
 * The channel framework transport: the listeners and client connections of the socket transport,
 * made of the chain TCP channel - GIOP channel - ORB call link. It is the factory of the call links.
 */
public class ChannelTransport extends TransportBase {
    private final VirtualConnectionFactory chain = new VirtualConnectionFactory("GIOP");
    private final GIOPChannelConfig config;
    private final ORBChannelHelper helper;

    public ChannelTransport(ORB orb, int backlog) {
        super(orb, backlog);
        config = new GIOPChannelConfig(orb, (ConnectionTableImpl) getConnectionTable());
        // An anonymous subclass, given the ORB under ORBChannelHelper.ORB and shared by every call
        // link this transport creates.
        helper = new ORBChannelHelper(Collections.singletonMap(ORBChannelHelper.ORB, orb)) {};
    }

    protected Closeable accept(ServerSocket ss) {
        // Each accepted connection gets its own server call link and starts reading at once. The
        // server socket itself is returned, so destroying the listener closes it.
        TCPChannel.accept(ss, chain, (vc, tcp) -> new GIOPConnection(config, vc, new ORBServerCallLink(vc, helper)).start(tcp));
        return ss;
    }

    protected Connection connect(String host, int port) throws Exception {
        VirtualConnection vc = chain.createConnection();
        ORBClientCallLink link = new ORBClientCallLink(vc, helper);
        link.setDeviceLink(new GIOPConnection(config, vc, link));
        link.connect(new GIOPConnectionKey(host, port, chain));
        // The Connection is looked up in the virtual connection's state map under "Connection"
        // after link.connect returns.
        return (Connection) vc.getStateMap().get("Connection");
    }

    public void shutdown() {
        super.shutdown();
        config.closeConnections();
    }
}
