package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;

import java.util.Properties;

import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Serves an ORB's initial references on a bootstrap port: the operation "get" of the bootstrap
 * key answers the reference of a name, or null for a name the ORB does not hold.
 */
public class BootstrapServer implements ServerSubcontract {
    private final ORB orb;

    /** On the port of the property com.ibm.CORBA.BootstrapPort. */
    public BootstrapServer(ORB orb, Properties props) {
        // The property must be present and hold a number. Surrounding spaces are trimmed, and a
        // value that is not a number throws NumberFormatException.
        this(orb, Integer.parseInt(props.getProperty("com.ibm.CORBA.BootstrapPort").trim()), props);
    }

    public BootstrapServer(ORB orb, int port, Properties props) {
        this.orb = orb;
        // The subcontract is registered before listening starts, so the first request on the
        // bootstrap key finds it.
        orb.getSubcontractRegistry().register(ObjectKey.BOOTSTRAP, this);
        orb.listen(port);
    }

    public ServerResponse dispatch(ServerRequest request) {
        ServerRequestReader reader = (ServerRequestReader) request;
        if (!reader.getOperation().equals("get")) {
            // Any other operation gets a BAD_OPERATION reply naming that operation.
            return reader.createSystemExceptionResponse(new org.omg.CORBA.BAD_OPERATION(reader.getOperation()));
        }
        // The request body is just the name, as a CDR string.
        String name = ((InputStream) reader).read_string();
        org.omg.CORBA.Object obj = null;
        try {
            obj = orb.resolve_initial_references(name);
        } catch (InvalidName e) {
            // answered with null
        }
        OutputStream out = reader.createReply();
        // An unknown name produces a nil reference in the reply.
        out.write_Object(obj);
        return (ServerResponse) out;
    }

    /**
     * The bootstrap key has no servant, and no other location to report.
     */
    public Object getServant(ObjectKey key) {
        return null;
    }

    public IOR locate(ObjectKey key) {
        return null;
    }

    public boolean isServantSupported() {
        return false;
    }
}
