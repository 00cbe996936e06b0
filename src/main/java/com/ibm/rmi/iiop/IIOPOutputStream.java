package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.rmi.ServiceContext;

/**
 * A GIOP message being written on a connection: its header, and this stream holding its body.
 * A request is a ClientRequest, a reply a ServerResponse. The header is marshalled when the
 * message is sent, so its service contexts may change until then.
 */
public class IIOPOutputStream extends CDROutputStream
    implements com.ibm.CORBA.iiop.IIOPOutputStream, ClientRequest, ServerResponse {
    private final Connection conn;
    /**
     * Set by Connection.newMessage right after construction; null until then.
     */
    Message message;
    /**
     * Set only for requests, by createRequest.
     */
    IOR ior;

    public IIOPOutputStream(ORB orb, Connection conn) {
        super(orb);
        this.conn = conn;
    }

    /** Messages are always written as GIOP 1.2. */
    public IIOPOutputStream(ORB orb, Connection conn, byte major, byte minor) {
        this(orb, conn);
    }

    public Connection getConnection() {
        return conn;
    }

    public Message getMessage() {
        return message;
    }

    /** The target of a request. */
    public IOR getIOR() {
        return ior;
    }

    public boolean setServiceContext(ServiceContext sc, boolean replace) {
        // Goes into the header, which is marshalled at send time, so it may be called after the
        // body is written.
        return message.contexts.add(sc, replace);
    }

    public com.ibm.CORBA.iiop.ServiceContext getServiceContext(int id) {
        return message.contexts.get(id);
    }

    public byte[] toMessageBytes() {
        // Header and body are put together again on each call.
        return message.toBytes(this);
    }
}
