/*
 * Sends a reference's requests over GIOP while keeping two references: ior, as received and as
 * written out again, and locatedIOR, the one requests are currently sent to. request() and
 * createRequest() take a connection for locatedIOR from the ORB's client GIOP. invoke(Object,
 * OutputStream) brackets invoke(ClientRequest) with the interceptor manager's begin, point and end
 * calls and maps the reply status to a return, a thrown exception or a rebind. call() uses that
 * path for the operations every object supports and retries on RemarshalException. Subclasses
 * supply the servant, callback and request-counter members.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.jtc.orb.iiop.ClientResponseHandler;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.iiop.Message;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.Utility;

import java.util.Arrays;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * The remote path of a reference: requests go over GIOP to the reference's host and port. A
 * LOCATION_FORWARD reply rebinds locatedIOR and the stub retries on RemarshalException.
 */
public abstract class ClientDelegate extends Delegate {
    protected ORB orb;
    /**
     * Set by unmarshal. It is used for marshal, is_equivalent, hash and the local type-id check,
     * and a forward never changes it.
     */
    protected IOR ior;
    /**
     * Where new requests are sent; it starts as ior and is replaced by location forwards and by
     * interceptor ForwardRequests.
     */
    protected IOR locatedIOR;

    /**
     * Sets only the ORB; both references keep their values.
     */
    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    public abstract void setOrb(ORB orb, com.ibm.rmi.IOR ior);

    public abstract void setOrb(ORB orb, com.ibm.rmi.IOR ior, Object servant, ServerSubcontract subcontract);

    public abstract void unexport();

    public abstract boolean isClientCallback();

    public abstract IOR getCallbackIOR(String host, int port);

    public abstract int incrementRequestCounter();

    public abstract void decrementRequestCounter(ServantObjectImpl servant);

    public abstract Object getCorbaServant();

    public abstract ServantObjectImpl getServant();

    public abstract Object getTarget();

    /**
     * Setting both to the same reference discards any earlier forward.
     */
    public void unmarshal(IOR ior) {
        this.ior = ior;
        locatedIOR = ior;
    }

    /**
     * Returns the reference as received, not the forwarded one, so a forward is never passed on to
     * others.
     */
    public IOR marshal() {
        return ior;
    }

    public ClientRequest createRequest(org.omg.CORBA.Object obj, String operation, boolean responseExpected) {
        // The connection is chosen per request from locatedIOR, so a request created after a
        // forward goes to the new target. The obj argument is not used.
        return orb.getClientGIOP().getConnection(locatedIOR).createRequest(locatedIOR, operation, responseExpected);
    }

    public ClientRequest createRequest(org.omg.CORBA.Object obj, String operation, boolean responseExpected,
                                       org.omg.CORBA.Request request) {
        // The DII request argument is ignored, and the call goes through the same path as a static
        // stub.
        return createRequest(obj, operation, responseExpected);
    }

    /**
     * Sends the request and returns its reply (null for oneway), after throwing a system exception
     * reply and following a forward.
     */
    public ClientResponse invoke(ClientRequest request) throws RemarshalException {
        // The request must be the IIOPOutputStream built by createRequest, because its connection
        // carries the call.
        IIOPOutputStream out = (IIOPOutputStream) request;
        ClientResponseHandler reply = out.getConnection().invoke(out);
        if (reply == null) {
            return null;
        }
        // Reply status values 0 to 4 follow GIOP. A user exception is returned here as a reply,
        // and only the other invoke turns it into ApplicationException.
        switch (reply.getReplyStatus()) {
        case 0: // NO_EXCEPTION
        case 1: // USER_EXCEPTION
            return reply;
        case 2: // SYSTEM_EXCEPTION
            throw Utility.readSystemException(reply);
        case 3: // LOCATION_FORWARD
        case 4: // LOCATION_FORWARD_PERM
            // The new reference is read from the reply body, and the next createRequest will use
            // it.
            locatedIOR = new com.ibm.rmi.IOR(orb, reply);
            throw new RemarshalException();
        default:
            // Any other status, such as 5, ends as MARSHAL with COMPLETED_MAYBE, because the
            // request has already been sent.
            throw new MARSHAL("reply status " + reply.getReplyStatus(), 0, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    public OutputStream request(org.omg.CORBA.Object obj, String operation, boolean responseExpected) {
        return (OutputStream) createRequest(obj, operation, responseExpected);
    }

    /** Runs the client interception points around the call; a ForwardRequest rebinds locatedIOR. */
    public InputStream invoke(org.omg.CORBA.Object obj, OutputStream output)
        throws ApplicationException, RemarshalException {
        // The cast requires the ORB's interceptor manager to be an InterceptorManager.
        InterceptorManager pi = (InterceptorManager) orb.getInterceptorManager();
        Message m = ((IIOPOutputStream) output).getMessage();
        // The request info records the current locatedIOR, which is the target at the moment of
        // sending.
        ClientRequestInfoImpl info = pi.begin(m, m.getServiceContexts(), obj, locatedIOR);
        ClientResponseHandler reply;
        try {
            try {
                // Interception point 1 runs before the request goes out and may itself raise
                // ForwardRequest.
                pi.point(info, 1);
                reply = (ClientResponseHandler) invoke((ClientRequest) output);
            } catch (ForwardRequest | RemarshalException | SystemException e) {
                pi.end(info, null, e, locatedIOR);
                throw e;
            }
            // end() may raise ForwardRequest even after a normal reply, and the outer catch
            // handles that case too.
            pi.end(info, reply, null, null);
        } catch (ForwardRequest e) {
            // The forward target must be backed by a ClientDelegate; otherwise objectToIOR throws
            // BAD_PARAM.
            locatedIOR = orb.objectToIOR(e.forward);
            throw new RemarshalException();
        }
        // Status 1 is a user exception; the reply stream is handed to the stub inside
        // ApplicationException so it can read the exception.
        if (reply != null && reply.getReplyStatus() == 1) {
            throw new ApplicationException(reply.getExceptionId(), reply);
        }
        return reply;
    }

    /** Calls one of the operations every object has, with an optional string argument. */
    private InputStream call(org.omg.CORBA.Object self, String operation, String arg) {
        // Loops until a reply arrives or an exception other than RemarshalException is thrown; the
        // number of forwards it will follow has no limit.
        for (;;) {
            try {
                OutputStream out = request(self, operation, true);
                if (arg != null) {
                    out.write_string(arg);
                }
                return invoke(self, out);
            } catch (RemarshalException e) {
                // the reference was forwarded: try there
            } catch (ApplicationException e) {
                // These operations declare no user exceptions, so one reported by the server
                // becomes UNKNOWN, with its repository id as the message.
                throw new UNKNOWN(e.getId(), 0, CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }

    protected boolean is_a_byRepid(org.omg.CORBA.Object self, String repId) {
        // A purely local check against the reference's type id or the stub's _ids list; it makes
        // no remote call.
        return repId.equals(ior.getTypeId()) || Arrays.asList(((ObjectImpl) self)._ids()).contains(repId);
    }

    protected boolean is_a_byServer(org.omg.CORBA.Object self, String repId) {
        // Each check costs a round trip, because the server's IsA handler answers it.
        return call(self, "_is_a", repId).read_boolean();
    }

    public boolean non_existent(org.omg.CORBA.Object self) {
        try {
            return call(self, "_non_existent", null).read_boolean();
        } catch (OBJECT_NOT_EXIST e) {
            return true;
        }
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        return call(self, "_interface", null).read_Object();
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        // References are not reference-counted, so duplicating returns the same object.
        return self;
    }

    /** References and replies hold no resource of their own. */
    public void release(org.omg.CORBA.Object self) {
    }

    public void releaseReply(org.omg.CORBA.Object self, InputStream reply) {
    }

    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
        // Compares the references as received, so two stubs built from equal IORs are equivalent
        // even after they have been forwarded to different places.
        return self == other || (other instanceof ObjectImpl
            && ((ObjectImpl) other)._get_delegate() instanceof ClientDelegate
            && ior.equals(((ClientDelegate) ((ObjectImpl) other)._get_delegate()).ior));
    }

    public int hash(org.omg.CORBA.Object self, int max) {
        // Masking makes the hash an unsigned value, and the long arithmetic keeps max + 1 from
        // overflowing when max is Integer.MAX_VALUE. The result is always between 0 and max; for
        // example, hashCode -1 becomes 4294967295, and 4294967295 % 11 = 3 for max 10.
        return (int) ((ior.hashCode() & 0xffffffffL) % (max + 1L));
    }

    public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String operation) {
        // Builds a DII request with an empty argument list, no context, and a result named ""
        // holding an empty Any.
        return create_request(self, null, operation, orb.create_list(0), orb.create_named_value("", orb.create_any(), 0));
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String op,
                                                org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result) {
        // The context is ignored and the request starts with an empty exception list.
        return new RequestImpl(self, op, args, result, orb.create_exception_list());
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String op,
                                                org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result,
                                                org.omg.CORBA.ExceptionList exceptions, org.omg.CORBA.ContextList contexts) {
        // The context and context list are ignored; only the given exception list is kept.
        return new RequestImpl(self, op, args, result, exceptions);
    }
}
