package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.ServiceContextList;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.IORHelper;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.ClientRequestInfo;

/**
 * What client interceptors learn of a request: states 1 send_request, 3 receive_reply,
 * 4 receive_exception (a user exception is an ApplicationException), 5 receive_other. The
 * reference holds no tagged components and the ORB keeps no request policies.
 */
public class ClientRequestInfoImpl extends RequestInfoImpl implements ClientRequestInfo {
    private final ServiceContextList contexts;
    private final IOR ior;

    /** The reply's service contexts, when a reply came. */
    ServiceContextList replyContexts;

    /** A request with the service contexts it sends, for target, sent to ior. */
    public ClientRequestInfoImpl(ORB orb, Request request, ServiceContextList contexts, org.omg.CORBA.Object target,
                                 IOR ior) {
        // There is no message header, no connection data, and the request is not local.
        super(orb, request, null, target, null, false);
        this.contexts = contexts;
        this.ior = ior;
    }

    public org.omg.CORBA.Object target() {
        return (org.omg.CORBA.Object) target;
    }

    public org.omg.CORBA.Object effective_target() {
        // Built from ior, the reference the request is sent to, and not from target.
        return orb.toObject((com.ibm.rmi.IOR) ior);
    }

    public TaggedProfile effective_profile() {
        OutputStream out = orb.create_output_stream();
        ((com.ibm.rmi.IOR) ior).write(out);
        // The IOR is written and read back to get its OMG form. Its first profile is returned.
        return IORHelper.read(out.create_input_stream()).profiles[0];
    }

    public Any received_exception() {
        valid(state == 4);
        Any any = orb.create_any();
        // A user exception comes out as UNKNOWN, since only system exceptions are put in the Any.
        ServerRequestInfoImpl.insertSystemException(any, systemException());
        return any;
    }

    public String received_exception_id() {
        valid(state == 4);
        // A user exception gives the id from the reply. A system exception gives its repository
        // id.
        return exception instanceof ApplicationException ? ((ApplicationException) exception).getId()
            : Utility.repositoryId(systemException());
    }

    public TaggedComponent get_effective_component(int id) {
        // Always throws, since get_effective_components never finds one.
        return get_effective_components(id)[0];
    }

    /** None: BAD_PARAM (OMG minor 28). */
    public TaggedComponent[] get_effective_components(int id) {
        throw new BAD_PARAM("no component " + id, 0x4f4d001c, CompletionStatus.COMPLETED_NO);
    }

    public Policy get_request_policy(int type) {
        throw new INV_POLICY("no policy " + type, 0x4f4d0001, CompletionStatus.COMPLETED_NO);
    }

    /** Only in send_request; with replace false, a context of the same id there is BAD_INV_ORDER (minor 15). */
    public void add_request_service_context(ServiceContext sc, boolean replace) {
        valid(state == 1);
        if (!contexts.add(new com.ibm.rmi.ServiceContext(sc.context_id, sc.context_data), replace)) {
            throw new BAD_INV_ORDER("service context " + sc.context_id, 0x4f4d000f, CompletionStatus.COMPLETED_NO);
        }
    }

    public ServiceContext get_reply_service_context(int id) {
        // Valid at every ending point. When no reply came, every id is BAD_PARAM.
        valid(state != 1);
        return context(replyContexts == null ? null : replyContexts.get(id), id);
    }
}
