package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.rmi.iiop.ServerRequestReader;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableServer.AdapterActivator;
import org.omg.PortableServer.ID_ASSIGNMENT_POLICY_ID;
import org.omg.PortableServer.ID_UNIQUENESS_POLICY_ID;
import org.omg.PortableServer.IMPLICIT_ACTIVATION_POLICY_ID;
import org.omg.PortableServer.IdAssignmentPolicy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicy;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicy;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LIFESPAN_POLICY_ID;
import org.omg.PortableServer.LifespanPolicy;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.REQUEST_PROCESSING_POLICY_ID;
import org.omg.PortableServer.RequestProcessingPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.SERVANT_RETENTION_POLICY_ID;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantManager;
import org.omg.PortableServer.ServantRetentionPolicy;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.THREAD_POLICY_ID;
import org.omg.PortableServer.ThreadPolicy;
import org.omg.PortableServer.ThreadPolicyValue;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.POAPackage.ObjectNotActive;
import org.omg.PortableServer.POAPackage.ServantAlreadyActive;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongAdapter;
import org.omg.PortableServer.POAPackage.WrongPolicy;

/**
 * A portable object adapter with an active object map. The root POA is the ORB's subcontract for
 * POA object keys and finds the POA a key names among all the ORB's POAs. A POA's name in object
 * keys is the path of adapter names from the root, joined by "/".
 */
public class POAImpl extends LocalObject implements POA, ServerSubcontract {
    private final com.ibm.rmi.iiop.ORB orb;
    private final String name;
    private final String path;
    final POAManagerImpl manager;
    private final Hashtable policies = new Hashtable();

    /** All POAs of the ORB by path; shared with the root. */
    final Hashtable poas;

    /** The active object map: object id (as ByteBuffer) to servant, and to its reference; servant to id. */
    private final Hashtable servants = new Hashtable();
    private final Hashtable refs = new Hashtable();
    private final Hashtable ids = new Hashtable();
    private int nextId;

    /** The root POA. */
    public POAImpl(com.ibm.rmi.iiop.ORB orb) {
        this(orb, null, "RootPOA", new POAManagerImpl(), new Policy[0]);
    }

    private POAImpl(com.ibm.rmi.iiop.ORB orb, POAImpl parent, String name, POAManager manager, Policy[] given) {
        this.orb = orb;
        this.name = name;
        this.manager = (POAManagerImpl) manager;
        path = parent == null ? name : parent.path + "/" + name;
        poas = parent == null ? new Hashtable() : parent.poas;
        Policy[] defaults = {create_thread_policy(ThreadPolicyValue.ORB_CTRL_MODEL),
            create_lifespan_policy(LifespanPolicyValue.TRANSIENT),
            create_id_uniqueness_policy(IdUniquenessPolicyValue.UNIQUE_ID),
            create_id_assignment_policy(IdAssignmentPolicyValue.SYSTEM_ID),
            create_implicit_activation_policy(parent == null ? ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION
                : ImplicitActivationPolicyValue.NO_IMPLICIT_ACTIVATION),
            create_servant_retention_policy(ServantRetentionPolicyValue.RETAIN),
            create_request_processing_policy(RequestProcessingPolicyValue.USE_ACTIVE_OBJECT_MAP_ONLY)};
        for (Policy p : defaults) {
            policies.put(p.policy_type(), p);
        }
        for (Policy p : given) {
            policies.put(p.policy_type(), p);
        }
        poas.put(path, this);
    }

    static POAImpl root(com.ibm.rmi.corba.ORB orb) {
        return (POAImpl) orb.getSubcontractRegistry().getServerSubcontract(ObjectKey.POA);
    }

    /** The POA with the name an object key carries, or null. */
    public static POA getPOA(com.ibm.rmi.corba.ORB orb, byte[] adapterId) {
        return (POA) root(orb).poas.get(new String(adapterId));
    }

    /** The POA of the ORB where servant is active, or null. */
    static POAImpl find(com.ibm.rmi.corba.ORB orb, Servant servant) {
        for (Enumeration e = root(orb).poas.elements(); e.hasMoreElements();) {
            POAImpl poa = (POAImpl) e.nextElement();
            if (poa.ids.containsKey(servant)) {
                return poa;
            }
        }
        return null;
    }

    byte[] idOf(Servant servant) {
        return (byte[]) ids.get(servant);
    }

    public String server_id() {
        return String.valueOf(orb.getServerId());
    }

    public String orb_id() {
        return orb.getORBId();
    }

    public String[] adapter_name() {
        return path.split("/");
    }

    /** This POA's policy of the type, or null. */
    public Policy getPolicy(int type) {
        return (Policy) policies.get(type);
    }

    // Policies: each one a proxy of its interface whose value() gives the value.

    private static Policy policy(Class type, int id, Object value) {
        return (Policy) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (p, m, a) ->
            switch (m.getName()) {
            case "value" -> value;
            case "policy_type" -> id;
            case "copy" -> p;
            case "equals" -> p == a[0];
            case "hashCode" -> System.identityHashCode(p);
            default -> null;
            });
    }

    public ThreadPolicy create_thread_policy(ThreadPolicyValue v) {
        return (ThreadPolicy) policy(ThreadPolicy.class, THREAD_POLICY_ID.value, v);
    }

    public LifespanPolicy create_lifespan_policy(LifespanPolicyValue v) {
        return (LifespanPolicy) policy(LifespanPolicy.class, LIFESPAN_POLICY_ID.value, v);
    }

    public IdUniquenessPolicy create_id_uniqueness_policy(IdUniquenessPolicyValue v) {
        return (IdUniquenessPolicy) policy(IdUniquenessPolicy.class, ID_UNIQUENESS_POLICY_ID.value, v);
    }

    public IdAssignmentPolicy create_id_assignment_policy(IdAssignmentPolicyValue v) {
        return (IdAssignmentPolicy) policy(IdAssignmentPolicy.class, ID_ASSIGNMENT_POLICY_ID.value, v);
    }

    public ImplicitActivationPolicy create_implicit_activation_policy(ImplicitActivationPolicyValue v) {
        return (ImplicitActivationPolicy) policy(ImplicitActivationPolicy.class, IMPLICIT_ACTIVATION_POLICY_ID.value, v);
    }

    public ServantRetentionPolicy create_servant_retention_policy(ServantRetentionPolicyValue v) {
        return (ServantRetentionPolicy) policy(ServantRetentionPolicy.class, SERVANT_RETENTION_POLICY_ID.value, v);
    }

    public RequestProcessingPolicy create_request_processing_policy(RequestProcessingPolicyValue v) {
        return (RequestProcessingPolicy) policy(RequestProcessingPolicy.class, REQUEST_PROCESSING_POLICY_ID.value, v);
    }

    // The POA

    /** A child POA; a null manager gives it a new one. */
    public synchronized POA create_POA(String name, POAManager manager, Policy[] policies) throws AdapterAlreadyExists {
        if (poas.containsKey(path + "/" + name)) {
            throw new AdapterAlreadyExists();
        }
        return new POAImpl(orb, this, name, manager == null ? new POAManagerImpl() : manager, policies);
    }

    public String the_name() {
        return name;
    }

    public POAManager the_POAManager() {
        return manager;
    }

    public synchronized byte[] activate_object(Servant servant) throws ServantAlreadyActive, WrongPolicy {
        if (ids.containsKey(servant)) {
            throw new ServantAlreadyActive();
        }
        return activate(servant);
    }

    /** Activates servant under a new system id. */
    private byte[] activate(Servant servant) throws WrongPolicy {
        if (((IdAssignmentPolicy) getPolicy(ID_ASSIGNMENT_POLICY_ID.value)).value() != IdAssignmentPolicyValue.SYSTEM_ID) {
            throw new WrongPolicy();
        }
        byte[] id = String.valueOf(nextId++).getBytes();
        put(id, servant);
        return id;
    }

    public synchronized void activate_object_with_id(byte[] id, Servant servant)
        throws ServantAlreadyActive, ObjectAlreadyActive {
        if (servants.containsKey(ByteBuffer.wrap(id))) {
            throw new ObjectAlreadyActive();
        }
        if (ids.containsKey(servant)) {
            throw new ServantAlreadyActive();
        }
        put(id, servant);
    }

    /** Gives the servant this ORB's delegate and a reference whose delegate calls it colocated. */
    private void put(byte[] id, Servant servant) {
        orb.set_delegate(servant);
        ObjectImpl ref = (ObjectImpl) orb.toObject(orb.createIOR(servant._all_interfaces(this, id)[0],
            new ObjectKey(orb.getServerId(), ObjectKey.POA, path.getBytes(), id)));
        ((ClientDelegate) ref._get_delegate()).setServant(servant, this);
        servants.put(ByteBuffer.wrap(id), servant);
        refs.put(ByteBuffer.wrap(id), ref);
        ids.put(servant, id);
    }

    /** Later calls through the object's references go remote and find no object. */
    public synchronized void deactivate_object(byte[] id) throws ObjectNotActive {
        ByteBuffer key = ByteBuffer.wrap(id);
        if (!servants.containsKey(key)) {
            throw new ObjectNotActive();
        }
        ids.remove(servants.remove(key));
        ((ClientDelegate) ((ObjectImpl) refs.remove(key))._get_delegate()).setServant(null, null);
    }

    /** Activates an inactive servant when the POA has IMPLICIT_ACTIVATION. */
    public synchronized byte[] servant_to_id(Servant servant) throws ServantNotActive, WrongPolicy {
        byte[] id = idOf(servant);
        if (id != null) {
            return id;
        }
        if (((ImplicitActivationPolicy) getPolicy(IMPLICIT_ACTIVATION_POLICY_ID.value)).value()
            != ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION) {
            throw new ServantNotActive();
        }
        return activate(servant);
    }

    public synchronized org.omg.CORBA.Object servant_to_reference(Servant servant) throws ServantNotActive, WrongPolicy {
        return (org.omg.CORBA.Object) refs.get(ByteBuffer.wrap(servant_to_id(servant)));
    }

    public Servant id_to_servant(byte[] id) throws ObjectNotActive {
        Servant servant = (Servant) servants.get(ByteBuffer.wrap(id));
        if (servant == null) {
            throw new ObjectNotActive();
        }
        return servant;
    }

    public byte[] reference_to_id(org.omg.CORBA.Object reference) throws WrongAdapter {
        ObjectKey key = orb.objectToIOR(reference).getProfile().getObjectKeyObject();
        if (!Arrays.equals(path.getBytes(), key.getPOAName())) {
            throw new WrongAdapter();
        }
        return key.getBytes();
    }

    // The subcontract of POA object keys

    /** The reference of the active object the key names, or null. */
    public Object getServant(ObjectKey key) {
        POAImpl poa = (POAImpl) getPOA(orb, key.getPOAName());
        return poa == null ? null : poa.refs.get(ByteBuffer.wrap(key.getBytes()));
    }

    public IOR locate(ObjectKey key) {
        if (getServant(key) == null) {
            throw notExist(key);
        }
        return null;
    }

    public boolean isServantSupported() {
        return true;
    }

    /** Runs the request on the servant once the POA's manager lets it through. */
    public ServerResponse dispatch(ServerRequest request) {
        ServerRequestReader reader = (ServerRequestReader) request;
        ObjectKey key = reader.getObjectKeyObject();
        POAImpl poa = (POAImpl) getPOA(orb, key.getPOAName());
        try {
            if (poa == null) {
                throw notExist(key);
            }
            poa.manager.enter();
            try {
                Object servant = poa.servants.get(ByteBuffer.wrap(key.getBytes()));
                if (servant == null) {
                    throw notExist(key);
                }
                return ServerDelegate.invoke(servant, reader);
            } finally {
                poa.manager.exit();
            }
        } catch (SystemException e) {
            return reader.createSystemExceptionResponse(e);
        }
    }

    private static OBJECT_NOT_EXIST notExist(ObjectKey key) {
        return new OBJECT_NOT_EXIST(key.toString(), 0, CompletionStatus.COMPLETED_NO);
    }

    // Not provided: servant managers, default servants, adapter activators, POA destruction.

    public POA find_POA(String name, boolean activate) {
        throw new NO_IMPLEMENT("POA");
    }

    public void destroy(boolean etherealize, boolean wait) {
        throw new NO_IMPLEMENT("POA");
    }

    public POA[] the_children() {
        throw new NO_IMPLEMENT("POA");
    }

    public AdapterActivator the_activator() {
        throw new NO_IMPLEMENT("POA");
    }

    public void the_activator(AdapterActivator activator) {
        throw new NO_IMPLEMENT("POA");
    }

    public ServantManager get_servant_manager() {
        throw new NO_IMPLEMENT("POA");
    }

    public void set_servant_manager(ServantManager manager) {
        throw new NO_IMPLEMENT("POA");
    }

    public Servant get_servant() {
        throw new NO_IMPLEMENT("POA");
    }

    public void set_servant(Servant servant) {
        throw new NO_IMPLEMENT("POA");
    }

    public org.omg.CORBA.Object create_reference(String repId) {
        throw new NO_IMPLEMENT("POA");
    }

    public org.omg.CORBA.Object create_reference_with_id(byte[] id, String repId) {
        throw new NO_IMPLEMENT("POA");
    }

    public Servant reference_to_servant(org.omg.CORBA.Object reference) {
        throw new NO_IMPLEMENT("POA");
    }

    public POA the_parent() {
        throw new NO_IMPLEMENT("POA");
    }

    public org.omg.CORBA.Object id_to_reference(byte[] id) {
        throw new NO_IMPLEMENT("POA");
    }

    public byte[] id() {
        throw new NO_IMPLEMENT("POA");
    }
}
