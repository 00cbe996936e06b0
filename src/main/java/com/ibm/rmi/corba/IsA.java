/*
 * Answers the _is_a operation on the server side by reading the repository id from the request,
 * checking it against the servant and writing the boolean reply.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.rmi.iiop.ServerRequestReader;

import java.util.Arrays;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableServer.Servant;

public class IsA extends SpecialMethod {
    public boolean execute(Object servant, String repId) {
        // The generic CORBA Object id always matches; any servant that is not a Servant must be an
        // ObjectImpl, or the cast throws.
        return repId.equals("IDL:omg.org/CORBA/Object:1.0")
            || (servant instanceof Servant ? ((Servant) servant)._is_a(repId)
                : Arrays.asList(((ObjectImpl) servant)._ids()).contains(repId));
    }

    public ServerResponse invoke(Object servant, ServerRequestReader request) {
        boolean result = execute(servant, ((InputStream) request).read_string());
        OutputStream out = request.createReply();
        out.write_boolean(result);
        return (ServerResponse) out;
    }
}
