/*
 * Answers the _non_existent operation on the server side by writing a single boolean reply.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.rmi.iiop.ServerRequestReader;

import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableServer.Servant;

public class NonExistent extends SpecialMethod {
    /** A servant that is reached exists, unless its POA says otherwise. */
    public boolean execute(Object servant) {
        // A servant that is not a Servant is always reported as existing.
        return servant instanceof Servant && ((Servant) servant)._non_existent();
    }

    public ServerResponse invoke(Object servant, ServerRequestReader request) {
        OutputStream out = request.createReply();
        out.write_boolean(execute(servant));
        return (ServerResponse) out;
    }
}
