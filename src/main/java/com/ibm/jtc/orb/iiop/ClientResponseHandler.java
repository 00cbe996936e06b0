package com.ibm.jtc.orb.iiop;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.iiop.ReplyMessage;

/**
 * A received Reply: its status, its service contexts, and then its body.
 */
public class ClientResponseHandler extends IIOPInputHandler implements ClientResponse {
    public ClientResponseHandler(MessageHandler handler) {
        super(handler);
    }

    public int getReplyStatus() {
        // Valid only for a Reply message; any other message type fails the cast.
        return ((ReplyMessage) message).getStatus();
    }

    public ServiceContext getServiceContext(int id) {
        return message.getServiceContexts().get(id);
    }

    /** The repository id of a user exception reply, leaving the stream before it. */
    public String getExceptionId() {
        int mark = index;
        String id = read_string();
        // The index is restored so the caller can still unmarshal the exception, which begins with
        // this id.
        index = mark;
        return id;
    }
}
