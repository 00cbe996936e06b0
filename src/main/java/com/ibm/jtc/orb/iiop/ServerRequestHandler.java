/*
 * Reads a received GIOP Request through IIOPInputHandler and answers questions about its header
 * from the parsed message. Replies are created on the Connection the request arrived on, keyed by
 * its request id, with the GIOP reply status chosen for each kind of reply.
 */
package com.ibm.jtc.orb.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.iiop.ServerRequestReader;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.OutputStream;

/**
 * A received Request: its header, its arguments, and the replies to it.
 */
public class ServerRequestHandler extends IIOPInputHandler implements ServerRequestReader {
    public ServerRequestHandler(MessageHandler handler) {
        super(handler);
    }

    public boolean isConnectionless() {
        // Requests here always arrive over a connection.
        return false;
    }

    public ObjectKey getObjectKeyObject() {
        return message.getObjectKey();
    }

    /** The POA name in the object key. */
    public byte[] getAdapterId() {
        return message.getObjectKey().getPOAName();
    }

    public ServiceContext getServiceContext(int id) {
        return message.getServiceContexts().get(id);
    }

    public String getOperation() {
        return message.getOperation();
    }

    public int getRequestId() {
        return message.getRequestId();
    }

    public boolean isResponseExpected() {
        return message.isResponseExpected();
    }

    /**
     * The status is the GIOP reply status: 0 for no exception, 1 for a user exception and 3 for a
     * location forward.
     */
    private OutputStream reply(int status) {
        return handler.getConnection().createReply(getRequestId(), status);
    }

    public OutputStream createReply() {
        return reply(0);
    }

    public OutputStream createExceptionReply() {
        return reply(1);
    }

    public ServerResponse createSystemExceptionResponse(SystemException e) {
        return handler.getConnection().createSystemExceptionReply(getRequestId(), e);
    }

    public ServerResponse createLocationForward(IOR ior) {
        OutputStream out = reply(3);
        ((com.ibm.rmi.IOR) ior).write(out);
        return (ServerResponse) out;
    }
}
