/*
 * Keeps the objects passed to export in a table keyed by a decimal counter, and answers requests
 * for their keys by looking up the servant and running invoke. export builds each key from the
 * ORB's server id, the CONNECT subcontract and the counter's digits, then gives the object a
 * ClientDelegate carrying that key's IOR, so one object is both servant and reference. doPreinvoke
 * and doPostinvoke bracket a colocated call by swapping the thread's context class loader.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.iiop.IIOPReader;
import com.ibm.rmi.iiop.ServerRequestReader;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Subcontract 0: the objects exported by ORB.connect, each an ObjectImpl that is its own servant.
 */
public class ServerDelegate implements ServerSubcontract {
    private final com.ibm.rmi.iiop.ORB orb;
    /**
     * Keyed by the decimal id string that is also the object id in the servant's key. For the
     * third export the id is "2", and getServant recovers "2" from the key's object id bytes.
     */
    private final Hashtable servants = new Hashtable();
    private int nextId;

    public ServerDelegate(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    /** Gives obj an object key, and a ClientDelegate that holds obj as its local servant. */
    public void export(org.omg.CORBA.Object obj) {
        ObjectImpl impl = (ObjectImpl) obj;
        String id;
        // Only the counter update is locked; servants is a Hashtable, so the put below
        // synchronizes on its own.
        synchronized (this) {
            id = String.valueOf(nextId++);
        }
        ObjectKey key = new ObjectKey(orb.getServerId(), ObjectKey.CONNECT, null, id.getBytes());
        servants.put(id, obj);
        ClientDelegate delegate = new ClientDelegate();
        // The IOR takes the first entry of _ids as its type id, and obj then uses this delegate as
        // its reference.
        delegate.setOrb(orb, orb.createIOR(impl._ids()[0], key), obj, this);
        impl._set_delegate(delegate);
    }

    public void unexport(org.omg.CORBA.Object obj) {
        ClientDelegate delegate = (ClientDelegate) ((ObjectImpl) obj)._get_delegate();
        // Rebuilds the table key from the object id inside the delegate's own IOR, the same bytes
        // export put there.
        servants.remove(new String(delegate.marshal().getProfile().getObjectKeyObject().getBytes()));
        delegate.unexport();
    }

    public Object getServant(ObjectKey key) {
        return servants.get(new String(key.getBytes()));
    }

    public boolean isServantSupported() {
        return true;
    }

    public ServerResponse dispatch(ServerRequest request) {
        ServerRequestReader reader = (ServerRequestReader) request;
        Object servant = getServant(reader.getObjectKeyObject());
        if (servant == null) {
            return reader.createSystemExceptionResponse(
                new OBJECT_NOT_EXIST(reader.getObjectKeyObject().toString(), 0, CompletionStatus.COMPLETED_NO));
        }
        return invoke(servant, reader);
    }

    /**
     * Runs a request on a servant, with the special methods every object has, between the server
     * interception points. A servant's system exception, or any other failure, becomes a system
     * exception reply; a ForwardRequest from an interceptor leaves as ForwardRequestWrapper.
     */
    public static ServerResponse invoke(Object servant, ServerRequestReader request) {
        String operation = request.getOperation();
        InterceptorManager pi = (InterceptorManager) ((com.ibm.rmi.corba.ORB) ((InputStream) request).orb())
            .getInterceptorManager();
        ServerRequestInfoImpl info = pi.begin(request, ((IIOPReader) request).getMessage(), false, servant);
        ServerResponse reply = null;
        Throwable failure = null;
        try {
            pi.point(info, 8);
            pi.point(info, 9);
            SpecialMethod special = SpecialMethod.get(operation);
            if (special != null) {
                reply = special.invoke(servant, request);
            } else {
                reply = (ServerResponse) ((InvokeHandler) servant)._invoke(operation, (InputStream) request, request);
            }
        } catch (ForwardRequest | SystemException e) {
            // A ForwardRequest from an interception point is kept as the failure with no reply and
            // handed to pi.end; only a system exception is turned into a reply below.
            failure = e;
        } catch (RuntimeException e) {
            // Any other runtime failure becomes UNKNOWN with COMPLETED_MAYBE, since the servant
            // may have partly run.
            failure = new UNKNOWN(e.toString(), 0, CompletionStatus.COMPLETED_MAYBE);
        }
        if (failure instanceof SystemException) {
            reply = request.createSystemExceptionResponse((SystemException) failure);
        }
        try {
            return pi.end(info, reply, failure);
        } catch (ForwardRequest e) {
            throw new ForwardRequestWrapper(e);
        }
    }

    public void destroyAllServants() {
        // Iterates over a copy because unexport removes each entry, which would break the
        // Hashtable's fail-fast iterator.
        for (Iterator it = new ArrayList(servants.values()).iterator(); it.hasNext();) {
            unexport((org.omg.CORBA.Object) it.next());
        }
    }

    /** A colocated call runs with the servant's class loader as the thread's context loader. */
    public Object doPreinvoke(Object servant, String operation) {
        Thread t = Thread.currentThread();
        ClassLoader previous = t.getContextClassLoader();
        t.setContextClassLoader(servant.getClass().getClassLoader());
        // The previous loader is the cookie that doPostinvoke restores, so the two must be called
        // as a pair on the same thread.
        return previous;
    }

    public void doPostinvoke(Object a, Object b, Object c, Object cookie, Object d) {
        Thread.currentThread().setContextClassLoader((ClassLoader) cookie);
    }
}
