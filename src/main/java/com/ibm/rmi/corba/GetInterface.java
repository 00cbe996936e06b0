package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.rmi.iiop.ServerRequestReader;

import org.omg.CORBA.portable.OutputStream;

public class GetInterface extends SpecialMethod {
    /** This ORB has no interface repository, so no servant has an interface definition: null. */
    public org.omg.CORBA.Object execute(Object servant) {
        return null;
    }

    public ServerResponse invoke(Object servant, ServerRequestReader request) {
        OutputStream out = request.createReply();
        // The reply body is always a nil object reference.
        out.write_Object(execute(servant));
        return (ServerResponse) out;
    }
}
