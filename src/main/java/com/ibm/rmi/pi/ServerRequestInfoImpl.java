/*
 * Gives server-side portable interceptors a view of one incoming request, on top of the shared
 * RequestInfoImpl state (state, target, exception, response, request, header, slotTable). The
 * constructor finds the POA named in the request's object key, and setPOA can later replace it and
 * cache its server id, ORB id and adapter name. Most getters first check the inherited state field
 * against the values they accept and raise BAD_INV_ORDER through throwInvalidPICallException, then
 * delegate to the superclass, with trace entry and exit around the call. Reply service contexts go
 * both into the live response, when there is one, and into a local map. sending_exception builds
 * an Any from the current exception once, and setException clears that Any.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ExtendedServerRequestInfo;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.IsA;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.util.Utility;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableServer.Servant;

/**
 * Implementation of the ServerRequestInfo interface.
 */
@SuppressWarnings("deprecation")
public class ServerRequestInfoImpl
	extends RequestInfoImpl
	implements ServerRequestInfo, ExtendedServerRequestInfo
{
    /**
     * Class name passed to every trace call in this class together with the method label.
     */
    private final static String CLASS = ServerRequestInfoImpl.class.getName();

    // Any built by sending_exception() out of the current exception.
    // It is set back to null by setException() so that
    // sending_exception() builds it again.
    private Any sentException = null;

    // replyCtx is a cache of contexts set by add_reply_service_context().
    private Map replyCtx = null;

    // Info that depends on the POA
    private POAImpl poaImpl = null;
    /**
     * These three ids are filled only by setPOA; the constructor sets poaImpl alone, so
     * server_id(), orb_id() and adapter_name() return null until setPOA is called with a non-null
     * POA.
     */
    private String serverId = null;
    private String orbId = null;
    private String[] adapterName = null;


    /**
     * Passes null as the target to the superclass, so while target stays null, target_is_a and
     * target_most_derived_interface fall back to the generic Object repository id.
     */
    public ServerRequestInfoImpl(ORB inOrb,
                          Request inRequest,
                          RequestMessage inHeader,
                          Object inConn,
                          boolean localServer)
    {
        super(inOrb,
              inRequest,
              inHeader,
              null, /* target */
              inConn,
              localServer);

        // Connectionless requests skip the POA lookup, so poaImpl stays null and get_server_policy
        // throws INV_POLICY unless setPOA later supplies a POA.
        if (!inRequest.isConnectionless())
        {
          ObjectKey objectKey = inRequest.getObjectKeyObject();
          if (objectKey != null)
          {
            // Retrieve the POA named in the object key, if any
            byte[] poaId = objectKey.getPOAName();
            if (poaId != null)
            {
              // getPOA is looked up by the raw POA name bytes from the key; if it finds none,
              // poaImpl is whatever getPOA returns after the cast.
              poaImpl = (POAImpl)POAImpl.getPOA(inOrb, poaId);
            }
          }
        }
    }


    /**
     * Indicates which POA is associated with this ServerRequestInfo,
     * so that we can retrieve information about this POA (for example
     * to implement get_server_policy()).
     *
     * @param inPoaImpl the POA
     */
    public void setPOA(POAImpl inPoaImpl)
    {
        final String M = "setPOA";

        // POA has been set
        poaImpl = inPoaImpl;
   
        // A null POA also clears the cached ids, so they never describe a POA that was set
        // earlier.
        if (poaImpl != null)
        {
            // Cache corresponding Ids
            serverId = poaImpl.server_id();
            orbId = poaImpl.orb_id();
            adapterName = poaImpl.adapter_name();
        }
        else
        {
            if (Trc.isLoggable (512L))
                Trc.info (512L, "poaImpl has been set to null: " +
                          "setting corresponding serverId, orbId and adapterName to null too.",
                          CLASS, M + ":138");

            // Clear corresponding Ids
            serverId = null;
            orbId = null;
            adapterName = null;
        }
    }


    ///////////////////////////////////////////////////////////////
    // Methods defined in the RequestInfo and Interceptor classes
    //////////////////////////////////////////////////////////////


    public int request_id()
    {
        final String M = "request_id";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":158");

        // request_id, operation, response_expected and sync_scope add only trace calls around the
        // superclass result; none of them checks state here.
        int result = super.request_id();

        if (Trc.isLoggable (16L))
            Trc.complete (16L,
                          String.valueOf(result),
                          CLASS, M + ":164");

        return result;
    }


    public String operation()
    {
        final String M = "operation";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":171");

        String result = super.operation();

        if (Trc.isLoggable (16L))
            Trc.complete (16L,
                          result,
                          CLASS, M + ":176");

        return result;
    }


    public boolean response_expected()
    {
        final String M = "response_expected";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":183");

        boolean result = super.response_expected();

        if (Trc.isLoggable (16L))
            Trc.complete (16L,
                          String.valueOf(result),
                          CLASS, M + ":189");

        return result;
    }


    public short sync_scope()
    {
        final String M = "sync_scope";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":196");

        short result = super.sync_scope();

        if (Trc.isLoggable (16L))
            Trc.complete (16L,
                          String.valueOf(result),
                          CLASS, M + ":202");

        return result;
    }


    public Any get_slot(int id)
        throws InvalidSlot
    {
        final String M = "get_slot";

        if (Trc.isLoggable (16L))
            Trc.begin1 (16L,
                        String.valueOf(id),
                        CLASS, M + ":209");

        // No state check is made here; slot range checking is left to the superclass.
        Any result = super.get_slot(id);

        if (Trc.isLoggable (16L))
            Trc.complete (16L, result, CLASS, M + ":214");

        return result;
    }


    public ServiceContext get_request_service_context(int id)
    {
        final String M = "get_request_service_context";

        if (Trc.isLoggable (16L))
            Trc.begin1 (16L,
                        // Display id in hexadecimal
                        "0x" + Integer.toHexString(id),
                        CLASS, M + ":222");

        // Unlike getRequestServiceContext below, this goes through the superclass and its rules;
        // the exit trace leaves out the returned context.
        ServiceContext result = super.get_request_service_context(id);

        if (Trc.isLoggable (16L))
            Trc.complete (16L, CLASS, M + ":227");

        return result;
    }


    ////////////////////////
    // Methods in ServerRequestInfo
    ///////////////////////

    public Parameter[] arguments()
    {
        // The state test runs before super.arguments(), so the superclass is never reached in a
        // rejected state; for example state 11 throws BAD_INV_ORDER with the state in the message.
        final String M = "arguments";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":240");

        // Only valid in states 9 and 10
        if (state != 9 && state != 10)
            throwInvalidPICallException("arguments");

        Parameter[] result = super.arguments();

        if (Trc.isLoggable (16L))
        {
            // The result is not traced.
            Trc.complete (16L, CLASS, M + ":250");
        }

        return result;
    }


    public TypeCode[] exceptions()
    {
        final String M = "exceptions";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":258");

        // exceptions() and contexts() reject only state 8; every other state value, including 11
        // and 12, reaches the superclass.
        if (state == 8)
            throwInvalidPICallException("exceptions");
        
        TypeCode[] result = super.exceptions();

        if (Trc.isLoggable (16L))
            // The result is not traced.
            Trc.complete (16L, CLASS, M + ":267");

        return result;
    }


    public String[] contexts()
    {
        final String M = "contexts";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":276");

        if (state == 8)
            throwInvalidPICallException("contexts");

        String[] result = super.contexts();

        if (Trc.isLoggable (16L))
            // The result is not traced.
            Trc.complete (16L, CLASS, M + ":285");

        return result;
    }


    public String[] operation_context()
    {
        final String M = "operation_context";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":292");

        // Only valid in states 9 and 10
        if (state != 9 && state != 10)
            throwInvalidPICallException("operation_context");

        String[] result = super.operation_context();

        if (Trc.isLoggable (16L))
        {
            // The result is not traced.
            Trc.complete (16L, CLASS, M + ":302");
        }

        return result;
    }


    public Any result()
    {
        final String M = "result";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":309");

        // result() is the strictest of the getters: only state 10 is accepted.
        if (state != 10)
            throwInvalidPICallException("result");

        Any result = super.result();

        if (Trc.isLoggable (16L))
        {
            Trc.complete (16L, result, CLASS, M + ":318");
        }

        return result;
    }


    public short reply_status()
    {
        final String M = "reply_status";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":325");

        // Check at this point if we are in an invalid state
        // so throw the exception now.
        if (state == 8 ||
            state == 9)
            throwInvalidPICallException("reply_status");

        short result = super.reply_status();

        if (Trc.isLoggable (16L))
            Trc.complete (16L,
                          CLASS, M + ":335",
                          String.valueOf(result));

        return result;
    }


    public org.omg.CORBA.Object forward_reference()
    {
        final String M = "forward_reference";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":343");

        // Accepted only in state 12; in any other state the superclass is never asked for the
        // forward object.
        if (state != 12)
            throwInvalidPICallException("forward_reference");

        org.omg.CORBA.Object result = super.forward_reference();

        if (Trc.isLoggable (16L))
            Trc.complete (16L,
                          result == null ? null : result.getClass(),
                          CLASS, M + ":353");

        return result;
    }


    public ServiceContext get_reply_service_context(int id)
    {
        final String M = "get_reply_service_context";

        if (Trc.isLoggable (16L))
            Trc.begin1 (16L,
                        // Display id in hexadecimal
                        "0x" + Integer.toHexString(id),
                        CLASS, M + ":361");

        if (state == 8 ||
            state == 9)
            throwInvalidPICallException("get_reply_service_context");

        ServiceContext result = super.get_reply_service_context(id);

        if (Trc.isLoggable (16L))
            Trc.complete (16L, CLASS, M + ":371");

        return result;
    }


    public Any sending_exception()
    {
        final String M = "sending_exception";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":382");

        // The state test comes before the cache test, so a cached Any is still refused once the
        // state is no longer 11.
        if (state != 11)
            throwInvalidPICallException("sending_exception");

        // Build the Any only once; setException() resets it
        if (sentException == null)
        {
            // The same Any instance is returned on every later call until setException sets
            // sentException back to null.
            sentException = orb.create_any();

            // A null exception fails this instanceof test too, so it is reported as UNKNOWN with
            // COMPLETED_MAYBE, like any Throwable that is not a SystemException.
            if (exception instanceof SystemException)
            {
                insertSystemException(sentException, (SystemException) exception);
            }
            else
            {
                // Not a system exception: report it as UNKNOWN
                final UNKNOWN u = new UNKNOWN("pi Server  sending_exception  unknown user exception",
                                              0x4f4d0001, // OMG Minor Code 1
                                              CompletionStatus.COMPLETED_MAYBE);
                insertSystemException(sentException, u);
            }
        }

        if (Trc.isLoggable (16L))
            Trc.complete (16L, sentException, CLASS, M + ":411");

        return sentException;
    }


    public byte[] object_id()
    {
        final String M = "object_id";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":418");

        if (state == 8)
            throwInvalidPICallException("object_id");

        // The id is read straight from the request's ObjectKey and does not depend on poaImpl, so
        // it is available even when no POA was found.
        byte[] result = request.getObjectKeyObject().getBytes();

        if (Trc.isLoggable (16L))
            Trc.complete (16L, CLASS, M + ":427");

        return result;
    }


    public byte[] adapter_id()
    {
        final String M = "adapter_id";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":434");

        if (state == 8)
            throwInvalidPICallException("adapter_id");

        // Also comes from the request, not from the POA, and is rejected only in state 8.
        byte[] result = request.getAdapterId();

        if (Trc.isLoggable (16L))
            Trc.complete (16L, CLASS, M + ":443");

        return result;
    }


    public String target_most_derived_interface()
    {
        final String M = "target_most_derived_interface";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":450");

        if (state != 9)
            throwInvalidPICallException("target_most_derived_interface");

        String result;
        // The first entry of the interface list is taken as the most derived one; a Servant is
        // asked with null POA and object id, and any other target is treated as an ObjectImpl and
        // its _ids() are used.
        if (target != null)
        {
            if (target instanceof Servant)
                result = ((Servant) target)._all_interfaces(null /*poa*/, null /*objectId*/)[0];
            else
                result = ((ObjectImpl) target)._ids()[0];
        }
        else
        {
            // The target has not been resolved, so the best we can
            // return is Object.
            result = "IDL:omg.org/CORBA/Object:1.0";
        }

        if (Trc.isLoggable (16L))
            Trc.complete (16L,
                          CLASS, M + ":467",
                          result);

        return result;
    }


    public Policy get_server_policy(int type)
    {
        final String M = "get_server_policy";
        Policy result = null;

        if (Trc.isLoggable (16L))
           Trc.begin1 (16L, String.valueOf(type),
                       CLASS, M + ":475");

        // Both failures throw INV_POLICY with the same minor code and COMPLETED_NO; only the
        // message tells a missing POA from a policy type the POA does not hold. This method has no
        // state check.
        if (poaImpl == null)
        {
            String msg = "pi get_server_policy: there is no POA";
            throw new INV_POLICY(msg,
                                 0x4f4d0002, // OMG Minor Code 2
                                 CompletionStatus.COMPLETED_NO);
        }

        // Check if the desired policy is provided by this POA.
        result = poaImpl.getPolicy(type);
        if (result == null)
        {
            String msg = "pi get_server_policy invalid policy type: " + type;
            throw new INV_POLICY(msg,
                                 0x4f4d0002, // OMG Minor Code 2
                                 CompletionStatus.COMPLETED_NO);
        }

        if (Trc.isLoggable (16L))
            Trc.complete (16L, CLASS, M + ":490");

        return result;
    }


    ////////////////////////
    // Methods in ServerRequestInfoOperations
    ///////////////////////

    public void set_slot(int id, Any data)
        throws InvalidSlot
    {
        final String M = "set_slot";

        if (Trc.isLoggable (16L))
            Trc.begin1 (16L, String.valueOf(id), data,
                        CLASS, M + ":498");

        // Valid ids run from 0 to slotTable.length - 1; with a table of length 3, id 3 or -1
        // throws InvalidSlot and the table is left unchanged.
        if ((id < 0) || (id >= slotTable.length))
            throw new InvalidSlot();

        // No need to validate state transitions on this method.
        // Assign element to internal slot table.
        slotTable[id] = data;

        if (Trc.isLoggable (16L))
            Trc.complete (16L, CLASS, M + ":506");
    }


    public boolean target_is_a(String id)
    {
        final String M = "target_is_a";

        if (Trc.isLoggable (16L))
            Trc.begin1 (16L, id, CLASS, M + ":512");

        // Check at this point if we are in an invalid state
        // so throw the exception now.
        if (state != 9)
            throwInvalidPICallException("target_is_a");

        boolean result;
        if (target != null)
        {
            // A Servant answers through its own _is_a; any other target goes through the shared
            // ISA special method.
            if (target instanceof Servant)
                result = ((Servant) target)._is_a(id);
            else
                result = ((IsA) SpecialMethod.ISA).execute(target, id);
        }
        else
        {
            // The target has not been resolved, so the best we can
            // do is compare with Object.
            result = id.equals("IDL:omg.org/CORBA/Object:1.0");
        }

        if (Trc.isLoggable (16L))
            Trc.complete (16L,
                          String.valueOf(result),
                          CLASS, M + ":530");

        return result;
    }


    public void add_reply_service_context(ServiceContext secCtx,
                                          boolean replace)
    {
        final String M = "add_reply_service_context";

        if (Trc.isLoggable (16L))
            Trc.begin1 (16L,
                        // Display contextID in hexadecimal
                        "0x" + Integer.toHexString(secCtx.context_id) + "," +
                        secCtx.context_data + "," +
                        replace,
                        CLASS, M + ":538");

        // The OMG context is copied into the ORB's own ServiceContext type, which both the
        // response and the local cache accept.
        com.ibm.rmi.ServiceContext sContext = 
            new com.ibm.rmi.ServiceContext(secCtx.context_id, secCtx.context_data);

        // The context is added to the current reply, if any, and to the
        // local cache of reply contexts.

        boolean result = true;
 
        // The response is updated first; if it refuses, the local cache is not touched and
        // BAD_INV_ORDER with minor code 15 follows. If the response accepts but the cache refuses,
        // the response keeps the new context even though the call throws.
        if (response != null)
        {
            result = response.setServiceContext(sContext, replace);
        }
        // else the reply has not been initialized yet

        if (result)
        {
            // With replace false and the id already cached, this returns false; for example,
            // adding context 5 twice without replace throws on the second call.
            result = setReplyServiceContext(sContext, replace);
        }
 
        if (!result)
        {
            throw new BAD_INV_ORDER("pi server add_reply_service_context invalid",
                0x4f4d000f, // OMG Minor Code 15
                CompletionStatus.COMPLETED_MAYBE);
        }

        if (Trc.isLoggable (16L))
            Trc.complete (16L, CLASS, M + ":560");
    }


    ////////////////////////
    // Methods in ExtendedServerRequestInfo
    ///////////////////////

    public String[] adapter_name()
    {
        // Returns the cached array itself, not a copy, and null when no POA has been set through
        // setPOA.
        final String M = "adapter_name";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":574");

        if (state == 8)
            throwInvalidPICallException("adapter_name");

        if (Trc.isLoggable (16L))
        {
            // The result is not traced.
            Trc.complete (16L, CLASS, M + ":581");
        }

        return adapterName;
    }


    public String orb_id()
    {
        final String M = "orb_id";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":593");

        if (state == 8)
            throwInvalidPICallException("orb_id");

        if (Trc.isLoggable (16L))
            Trc.complete (16L, CLASS, M + ":600");

        return orbId;
    }


    public String server_id()
    {
        final String M = "server_id";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":613");

        if (state == 8)
            throwInvalidPICallException("server_id");

        if (Trc.isLoggable (16L))
            Trc.complete (16L, CLASS, M + ":620");

        return serverId;
    }


    ////////////////////////
    // Extra accessors
    ///////////////////////

    public org.omg.CORBA.Object getTarget()
    {
        final String M = "getTarget";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":632");

        org.omg.CORBA.Object result;
        // A null target fails the instanceof test and the cast passes null through, so getTarget
        // returns null; a Servant is turned into its object reference with _this_object().
        if (target instanceof Servant)
            result = ((Servant) target)._this_object();
        else
            result = (org.omg.CORBA.Object) target;

        if (Trc.isLoggable (16L))
            Trc.complete (16L,
                          result == null ? null : result.getClass(),
                          CLASS, M + ":642");

        return result;
    }


    public RequestMessage getRequestMessage()
    {
        final String M = "getRequestMessage";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":649");

        // header comes from the superclass; like the other extra accessors this has no state
        // check.
        RequestMessage result = header;

        if (Trc.isLoggable (16L))
            Trc.complete (16L, CLASS, M + ":654");

        return result;
    }


    public Object getConnectionData()
    {
        final String M = "getConnectionData";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":661");

        Object result = connData;

        if (Trc.isLoggable (16L))
            Trc.complete (16L, result, CLASS, M + ":666");

        return result;
    }


    // Return true if this request comes from the same process
    public boolean isLocal()
    {
        final String M = "isLocal";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":673");

        boolean result = isLocal;

        if (Trc.isLoggable (16L))
            Trc.complete (16L,
                          String.valueOf(result),
                          CLASS, M + ":679");

        return result;
    }


    public ServiceContext getRequestServiceContext(int id)
    {
        final String M = "getRequestServiceContext";

        if (Trc.isLoggable (16L))
            Trc.begin1 (16L,
                        // Display id in hexadecimal
                        "0x" + Integer.toHexString(id),
                        CLASS, M + ":687");

        // Reads the request directly with no state check and converts the ORB's context into the
        // OMG IOP type; an id that is not present gives null.
        ServiceContext result = null;
        com.ibm.CORBA.iiop.ServiceContext sc = request.getServiceContext(id);
        if (sc != null)
            result =  new ServiceContext(sc.getId(), sc.getContextData());

        if (Trc.isLoggable (16L))
            Trc.complete (16L, CLASS, M + ":695");

        return result;
    }


    public ServiceContext getReplyServiceContext(int id)
    {
        final String M = "getReplyServiceContext";

        if (Trc.isLoggable (16L))
            Trc.begin1 (16L,
                        // Display id in hexadecimal
                        "0x" + Integer.toHexString(id),
                         CLASS, M + ":702");

        ServiceContext result = null;

        com.ibm.CORBA.iiop.ServiceContext sc = null;
        // Only the live response is consulted, not the replyCtx cache, so contexts added before a
        // response existed are not visible here and the result is null when response is null.
        if (response != null)
        {
            sc = response.getServiceContext(id);
        }

        if (sc != null)
            result =  new ServiceContext(sc.getId(), sc.getContextData());

        if (Trc.isLoggable (16L))
            Trc.complete (16L, CLASS, M + ":712");

        return result;
    }


    public com.ibm.CORBA.iiop.ServiceContext[] getReplyServiceContextList()
    {
        // Returns the local cache of added reply contexts, not the contexts held by the response;
        // null when none was ever added.
        return getReplyServiceContexts();
    }


    // Return the SystemException raised for this request when in state 11;
    // BAD_INV_ORDER is thrown otherwise
    public SystemException getSystemException()
    {
        final String M = "getSystemException";

        if (Trc.isLoggable (16L))
            Trc.begin (16L, CLASS, M + ":725");

        // Only state 11 with a SystemException returns; state 11 with any other exception, and
        // every other state, falls through to BAD_INV_ORDER with COMPLETED_NO.
        if (state == 11)
        {
            if (exception instanceof SystemException)
            {
                if (Trc.isLoggable (16L))
                    Trc.complete (16L,
                                  exception.toString(),
                                  CLASS, M + ":735");

                return (SystemException) exception;
            }
        }

        throw new BAD_INV_ORDER("pi ExtendedServerRequestInfo.getSystemException invalid",
                                0x4942f128,
                                CompletionStatus.COMPLETED_NO);
    }


    /**
     * Overrides the superclass setter so that a new exception is never reported through a stale
     * Any.
     */
    public void setException(Throwable except)
    {
        // Reset the cached Any so that sending_exception() builds it again.
        super.setException(except);
        sentException = null;
    }


    // Returns true if the context is added.
    private boolean setReplyServiceContext(
        com.ibm.rmi.ServiceContext sc,
        boolean replace)
    {
        // The map is created on first use; until then getReplyServiceContexts returns null instead
        // of an empty array.
        if (replyCtx == null)
            replyCtx = new HashMap();

        Integer key = sc.getId();
        // replace true always stores and overwrites an existing entry with the same id; replace
        // false stores only a new id, so the first context for an id is kept.
        boolean add = replace || !replyCtx.containsKey(key);
        if (add) {
            replyCtx.put(key, sc);
        }

        return add;
    }


    public com.ibm.rmi.ServiceContext[] getReplyServiceContexts()
    {
        com.ibm.rmi.ServiceContext[] result = null;
        // Array order follows HashMap iteration, not the order in which contexts were added.
        if (replyCtx != null)
        {
            result = new com.ibm.rmi.ServiceContext[replyCtx.size()];
            result = (com.ibm.rmi.ServiceContext[]) replyCtx.values().toArray(result);
        }

        return result;
    }


    static void insertSystemException(Any any, SystemException se)
    {
        // The type is set before read_value so the Any knows how to decode the exception; the
        // exception is written to a stream from this Any, turned into an input stream and read
        // back under that same TypeCode.
        OutputStream os = any.create_output_stream();
        TypeCode systemTypeCode = Utility.typeSystemException(se);
        any.type(systemTypeCode);
        Utility.writeSystemException(se, os);
        any.read_value(os.create_input_stream(), systemTypeCode);
    }
    
    
    /**
     * Always throws and never returns, so callers can continue straight after it; the message
     * carries the method name and the current state value.
     */
    private void throwInvalidPICallException(String method)
    {
        // A getter called in an invalid state raises BAD_INV_ORDER
        // with OMG minor code 14
        throw new BAD_INV_ORDER("ServerRequestInfoImpl." + method
                                + " invalid in current state (" + state + ")",
                                0x4f4d000e, 
                                CompletionStatus.COMPLETED_NO);
    }


}
