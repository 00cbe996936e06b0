/*
 * Bundles the ORB, the Connection a message arrived on and that message's context, so a reader
 * such as IIOPInputHandler gets the ORB and the raw bytes from one object.
 */
package com.ibm.jtc.orb.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.rmi.iiop.ORB;

/**
 * Carries one received message to its reader.
 */
public class MessageHandler {
    private final ORB orb;
    private final Connection conn;
    private final GIOPMessageContextBase msgCtx;

    public MessageHandler(ORB orb, Connection conn, GIOPMessageContext msgCtx) {
        this.orb = orb;
        this.conn = conn;
        // Any other context type fails here with ClassCastException.
        this.msgCtx = (GIOPMessageContextBase) msgCtx;
    }

    public ORB getOrb() {
        return orb;
    }

    public Connection getConnection() {
        return conn;
    }

    public byte[] getBytes() {
        return msgCtx.getBytes();
    }
}
