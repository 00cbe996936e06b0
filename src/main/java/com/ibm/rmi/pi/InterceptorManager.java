package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.CurrentCreator;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContextList;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.iiop.ClientResponseHandler;
import com.ibm.rmi.ServiceContext;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.iiop.ReplyMessage;
import com.ibm.rmi.poa.POAImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * The ORB's portable interceptors. It runs the ORB initializers named by the
 * org.omg.PortableInterceptor.ORBInitializerClass.&lt;class&gt; properties and is the ORBInitInfo
 * they get; it is also the "PICurrent" (a slot table per thread) and runs the client
 * interception points (states 1 to 5 of ClientRequestInfoImpl) and the server ones (states 8 to
 * 12 of ServerRequestInfoImpl) of a request.
 */
public class InterceptorManager extends LocalObject implements ORBInitInfo, Current, CurrentCreator {
    private static final String CLASS = InterceptorManager.class.getName();
    private static final String PREFIX = "org.omg.PortableInterceptor.ORBInitializerClass.";

    private final ORB orb;
    /**
     * Interceptors are kept in registration order, and each point calls them in that order.
     */
    private final ArrayList server = new ArrayList();
    private final ArrayList client = new ArrayList();
    private String[] args;
    /**
     * The number of slot ids allocated so far. allocate_slot_id hands them out from 0.
     */
    private int slots;
    /**
     * A thread's table is created on its first use, with one empty Any per slot allocated by then.
     */
    private final ThreadLocal current = ThreadLocal.withInitial(this::newTable);

    public InterceptorManager(ORB orb) {
        this.orb = orb;
    }

    /** Creates the initializers, then calls pre_init on each and post_init on each. */
    public void init(String[] args, Properties props) {
        this.args = args;
        ArrayList initializers = new ArrayList();
        // Only the part of the name after the prefix is used; the property value is never read.
        // The order among initializers follows the property set.
        for (String name : props.stringPropertyNames()) {
            if (name.startsWith(PREFIX)) {
                try {
                    initializers.add((ORBInitializer) Class.forName(name.substring(PREFIX.length()))
                        .getDeclaredConstructor().newInstance());
                } catch (Exception e) {
                    // An initializer that cannot be created is left out.
                    Trc.ffdc(e, CLASS, "init");
                }
            }
        }
        // Every pre_init finishes before any post_init. post_init therefore sees all interceptors
        // and initial references that pre_init registered.
        for (Object i : initializers) {
            ((ORBInitializer) i).pre_init(this);
        }
        for (Object i : initializers) {
            ((ORBInitializer) i).post_init(this);
        }
    }

    public boolean haveLocalClientInterceptors() {
        return !client.isEmpty();
    }

    public boolean haveLocalServerInterceptors() {
        return !server.isEmpty();
    }

    public Interceptor[] getInterceptors() {
        // Server interceptors come first, then client ones.
        ArrayList all = new ArrayList(server);
        all.addAll(client);
        return (Interceptor[]) all.toArray(new Interceptor[0]);
    }

    // Slots

    private Any[] newTable() {
        Any[] table = new Any[slots];
        Arrays.setAll(table, i -> orb.create_any());
        return table;
    }

    static Any[] check(Any[] table, int id) throws InvalidSlot {
        // Valid ids run from 0 to the table size minus 1. With 3 slots, id 3 is InvalidSlot.
        if (id < 0 || id >= table.length) {
            throw new InvalidSlot();
        }
        return table;
    }

    public Any get_slot(int id) throws InvalidSlot {
        return check((Any[]) current.get(), id)[id];
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        // Changes only this thread's table. A client request's table, copied in begin, does not
        // see the change.
        check((Any[]) current.get(), id)[id] = data;
    }

    public org.omg.CORBA.Current create_current() {
        return this;
    }

    // Client points

    /**
     * The info of a client request about to be sent, or null without client interceptors. Its slot
     * table is a copy of the thread's PICurrent.
     */
    public ClientRequestInfoImpl begin(Request request, ServiceContextList contexts, org.omg.CORBA.Object target,
                                       IOR ior) {
        if (client.isEmpty()) {
            return null;
        }
        ClientRequestInfoImpl info = new ClientRequestInfoImpl(orb, request, contexts, target, ior);
        // The copy is taken now, so set_slot calls on the thread after this do not reach the
        // request.
        info.slotTable = ((Any[]) current.get()).clone();
        return info;
    }

    /**
     * Ends a client request with receive_other (a ForwardRequest; a RemarshalException, after a
     * LOCATION_FORWARD reply to forward; a oneway call), receive_exception (a failure, or a user
     * exception reply) or receive_reply. A forward is thrown again afterwards as ForwardRequest.
     */
    public void end(ClientRequestInfoImpl info, ClientResponseHandler reply, Throwable failure, IOR forward)
        throws ForwardRequest {
        if (info != null) {
            if (reply != null) {
                info.replyContexts = reply.getMessage().getServiceContexts();
                // Status 1 is USER_EXCEPTION, and the reply becomes the ApplicationException's
                // input stream.
                if (reply.getReplyStatus() == 1) {
                    failure = new ApplicationException(reply.getExceptionId(), reply);
                }
            }
            if (failure instanceof RemarshalException) {
                // The forward target comes from forward, so forward must be set whenever a
                // RemarshalException is passed.
                failure = new ForwardRequest(orb.toObject((com.ibm.rmi.IOR) forward));
            }
            info.setException(failure);
            // A oneway call always ends in receive_other, even on failure. Otherwise a forward
            // gives 5, no failure gives 3, and anything else gives 4.
            point(info, failure instanceof ForwardRequest || !info.response_expected() ? 5 : failure == null ? 3 : 4);
        }
        // Reached with info null too, so a ForwardRequest is thrown again even without client
        // interceptors.
        if (failure instanceof ForwardRequest) {
            throw (ForwardRequest) failure;
        }
    }

    // Server points

    /**
     * The info of a server request starting, or null without server interceptors. Its slot table
     * is the thread's PICurrent until end().
     */
    public ServerRequestInfoImpl begin(Request request, RequestMessage header, boolean local, Object target) {
        if (server.isEmpty()) {
            return null;
        }
        ServerRequestInfoImpl info = new ServerRequestInfoImpl(orb, request, header, null, local);
        info.target = target;
        byte[] poa = request.getObjectKeyObject().getPOAName();
        // A key without a POA name leaves the info without a POA.
        if (poa != null) {
            info.setPOA((POAImpl) POAImpl.getPOA(orb, poa));
        }
        // Each request starts with empty slots. The thread's table is saved and replaced, so
        // during dispatch the thread's PICurrent is this request's table.
        info.slotTable = newTable();
        info.threadSlots = (Any[]) current.get();
        current.set(info.slotTable);
        return info;
    }

    /** Runs interception point state (client 1 to 5, server 8 to 12) of each interceptor of its side. */
    public void point(RequestInfoImpl info, int state) throws ForwardRequest {
        if (info == null) {
            return;
        }
        // The state is set before any interceptor runs, so info members check validity against
        // this point.
        info.state = state;
        // An exception or ForwardRequest from one interceptor leaves the loop, and later
        // interceptors are not called.
        for (Object o : state < 8 ? client : server) {
            if (state < 8) {
                ClientRequestInterceptor i = (ClientRequestInterceptor) o;
                ClientRequestInfo ri = (ClientRequestInfo) info;
                switch (state) {
                case 1: i.send_request(ri); break;
                case 3: i.receive_reply(ri); break;
                case 4: i.receive_exception(ri); break;
                // Any other client state, 5 included, calls receive_other.
                default: i.receive_other(ri);
                }
            } else {
                ServerRequestInterceptor i = (ServerRequestInterceptor) o;
                ServerRequestInfo ri = (ServerRequestInfo) info;
                switch (state) {
                case 8: i.receive_request_service_contexts(ri); break;
                case 9: i.receive_request(ri); break;
                case 10: i.send_reply(ri); break;
                case 11: i.send_exception(ri); break;
                // Any other server state, 12 included, calls send_other.
                default: i.send_other(ri);
                }
            }
        }
    }

    /**
     * Ends a request with send_reply, send_exception (a failure, or a user exception reply) or
     * send_other (a ForwardRequest failure, thrown again afterwards). The reply, if any, first gets
     * the reply service contexts added so far.
     */
    public ServerResponse end(ServerRequestInfoImpl info, ServerResponse reply, Throwable failure) throws ForwardRequest {
        if (info == null) {
            return reply;
        }
        if (reply != null) {
            // reply status 1: GIOP USER_EXCEPTION
            if (failure == null && ((ReplyMessage) ((IIOPOutputStream) reply).getMessage()).getStatus() == 1) {
                // reply_status then gives USER_EXCEPTION, although no exception was passed.
                failure = new UnknownUserException();
            }
            info.response = reply;
            ServiceContext[] added = info.getReplyServiceContexts();
            for (int i = 0; added != null && i < added.length; i++) {
                // true replaces a context of the same id already on the reply.
                reply.setServiceContext(added[i], true);
            }
        }
        info.setException(failure);
        try {
            // The thread's slots come back in the finally, even when an interceptor throws.
            point(info, failure == null ? 10 : failure instanceof ForwardRequest ? 12 : 11);
        } finally {
            current.set(info.threadSlots);
        }
        // A ForwardRequest thrown by an interceptor itself leaves through point instead.
        if (failure instanceof ForwardRequest) {
            throw (ForwardRequest) failure;
        }
        return reply;
    }

    // ORBInitInfo

    public String[] arguments() {
        return args;
    }

    public String orb_id() {
        return orb.getORBId();
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName {
        try {
            orb.register_initial_reference(id, obj);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new InvalidName(id);
        }
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        try {
            return orb.resolve_initial_references(id);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new InvalidName(id);
        }
    }

    public void add_server_request_interceptor(ServerRequestInterceptor interceptor) {
        server.add(interceptor);
    }

    public void add_client_request_interceptor(ClientRequestInterceptor interceptor) {
        client.add(interceptor);
    }

    public int allocate_slot_id() {
        // Tables created before this call are one slot short, so the new id is InvalidSlot there.
        return slots++;
    }

    // Only request interceptors are supported.

    public CodecFactory codec_factory() {
        throw new NO_IMPLEMENT("codec_factory");
    }

    public void add_ior_interceptor(IORInterceptor interceptor) {
        throw new NO_IMPLEMENT("IOR interceptors");
    }

    public void register_policy_factory(int type, PolicyFactory factory) {
        throw new NO_IMPLEMENT("register_policy_factory");
    }
}
