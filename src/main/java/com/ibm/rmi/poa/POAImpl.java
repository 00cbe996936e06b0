/*
 * Implements a POA that serves objects only from its active object map, and also acts as the ORB's
 * server subcontract for POA object keys. Every POA registers under its slash-joined path in one
 * table shared from the root, and adapter-id lookup, servant search and child listing all use that
 * table. Activation builds a reference whose object key carries the server id, the POA path bytes
 * and the object id. It binds that reference to the servant for colocated calls and records id to
 * reference and servant to id. Incoming requests pass through dispatch, which resolves the POA
 * from the key, waits on its manager's state, then invokes the servant.
 */
package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.rmi.iiop.ServerRequestReader;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableServer.*;
import org.omg.PortableServer.POAPackage.*;

/**
 * A POA with an active object map. The root POA serves POA object keys, which name the POA by
 * its path from the root ("RootPOA/child").
 */
public class POAImpl extends LocalObject implements POA, ServerSubcontract {
    private final com.ibm.rmi.iiop.ORB orb;
    private final POAImpl parent;
    private final String path;
    final POAManagerImpl manager;
    /**
     * Keyed by the boxed policy type number; a later put for the same type replaces the earlier
     * policy.
     */
    private final Hashtable policies = new Hashtable();

    /** The ORB's POAs by path (shared); object id (as ByteBuffer) to reference; servant to id. */
    final Hashtable poas;
    /**
     * Wrapping the id in a ByteBuffer gives content-based equals and hashCode, which a bare byte[]
     * key would not have.
     */
    private final Hashtable refs = new Hashtable();
    /**
     * Holds one id per servant; put and deactivate_object keep it in step with refs.
     */
    final Hashtable ids = new Hashtable();
    /**
     * Per-POA counter for system-assigned ids, so two POAs can both hand out id "0".
     */
    private int nextId;

    /**
     * The root has no parent, holds its own fresh manager in HOLDING state, and takes only the
     * defaults.
     */
    public POAImpl(com.ibm.rmi.iiop.ORB orb) {
        this(orb, null, "RootPOA", new POAManagerImpl(), new Policy[0]);
    }

    private POAImpl(com.ibm.rmi.iiop.ORB orb, POAImpl parent, String name, POAManager manager, Policy[] given) {
        this.orb = orb;
        this.manager = (POAManagerImpl) manager;
        this.parent = parent;
        // A child "a" of the root gets the path "RootPOA/a", and its child "b" gets "RootPOA/a/b".
        path = parent == null ? name : parent.path + "/" + name;
        // Children reuse the root's table, so one Hashtable holds every POA of the tree.
        poas = parent == null ? new Hashtable() : parent.poas;
        // The root and its children differ only in implicit activation: the root activates unknown
        // servants on servant_to_id, while children refuse them.
        Policy[] defaults = {create_thread_policy(ThreadPolicyValue.ORB_CTRL_MODEL),
            create_lifespan_policy(LifespanPolicyValue.TRANSIENT), create_id_uniqueness_policy(IdUniquenessPolicyValue.UNIQUE_ID),
            create_id_assignment_policy(IdAssignmentPolicyValue.SYSTEM_ID),
            create_implicit_activation_policy(parent == null ? ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION
                : ImplicitActivationPolicyValue.NO_IMPLICIT_ACTIVATION),
            create_servant_retention_policy(ServantRetentionPolicyValue.RETAIN),
            create_request_processing_policy(RequestProcessingPolicyValue.USE_ACTIVE_OBJECT_MAP_ONLY)};
        // Defaults go in first and the given policies after, so a given policy of the same type
        // overrides its default.
        for (Policy[] list : new Policy[][] {defaults, given}) {
            for (Policy p : list) {
                policies.put(p.policy_type(), p);
            }
        }
        // The POA is visible to getPOA and find as soon as it is constructed; create_POA checks
        // the name beforehand.
        poas.put(path, this);
    }

    /**
     * The root is whatever server subcontract the ORB's registry holds for ObjectKey.POA; the cast
     * expects a POAImpl there.
     */
    static POAImpl root(com.ibm.rmi.corba.ORB orb) {
        return (POAImpl) orb.getSubcontractRegistry().getServerSubcontract(ObjectKey.POA);
    }

    public static POA getPOA(com.ibm.rmi.corba.ORB orb, byte[] adapterId) {
        // The adapter id bytes are decoded as the path with the default charset, the same encoding
        // that id() and put use; an unknown path gives null.
        return (POA) root(orb).poas.get(new String(adapterId));
    }

    static POAImpl find(com.ibm.rmi.corba.ORB orb, Servant servant) {
        // Linear scan over every POA; the first one whose servant map holds the servant is
        // returned, else null.
        for (Enumeration e = root(orb).poas.elements(); e.hasMoreElements();) {
            POAImpl poa = (POAImpl) e.nextElement();
            if (poa.ids.containsKey(servant)) {
                return poa;
            }
        }
        return null;
    }

    public String server_id() {
        return String.valueOf(orb.getServerId());
    }

    public String orb_id() {
        return orb.getORBId();
    }

    public String[] adapter_name() {
        // The path "RootPOA/a/b" gives {"RootPOA", "a", "b"}.
        return path.split("/");
    }

    public Policy getPolicy(int type) {
        // Null for a type never stored; the seven types 16 to 22 are always present from the
        // defaults.
        return (Policy) policies.get(type);
    }

    /** Policy types 16 (THREAD_POLICY_ID) to 22. */
    private static <T> T policy(Class<T> type, int id, Object value) {
        // The proxy answers value and policy_type; every other method call returns null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (p, m, a) ->
            m.getName().equals("value") ? value : m.getName().equals("policy_type") ? id : null);
    }

    /**
     * The numbers passed here must match the types that getPolicy(19) and getPolicy(20) look up.
     */
    public ThreadPolicy create_thread_policy(ThreadPolicyValue v) {
        return policy(ThreadPolicy.class, 16, v);
    }

    public LifespanPolicy create_lifespan_policy(LifespanPolicyValue v) {
        return policy(LifespanPolicy.class, 17, v);
    }

    public IdUniquenessPolicy create_id_uniqueness_policy(IdUniquenessPolicyValue v) {
        return policy(IdUniquenessPolicy.class, 18, v);
    }

    public IdAssignmentPolicy create_id_assignment_policy(IdAssignmentPolicyValue v) {
        return policy(IdAssignmentPolicy.class, 19, v);
    }

    public ImplicitActivationPolicy create_implicit_activation_policy(ImplicitActivationPolicyValue v) {
        return policy(ImplicitActivationPolicy.class, 20, v);
    }

    public ServantRetentionPolicy create_servant_retention_policy(ServantRetentionPolicyValue v) {
        return policy(ServantRetentionPolicy.class, 21, v);
    }

    public RequestProcessingPolicy create_request_processing_policy(RequestProcessingPolicyValue v) {
        return policy(RequestProcessingPolicy.class, 22, v);
    }

    /**
     * Only a duplicate name under this same parent is refused; a null manager gives the new POA
     * its own holding manager, so it serves nothing until activated.
     */
    public synchronized POA create_POA(String name, POAManager manager, Policy[] policies) throws AdapterAlreadyExists {
        if (poas.containsKey(path + "/" + name)) {
            throw new AdapterAlreadyExists();
        }
        return new POAImpl(orb, this, name, manager == null ? new POAManagerImpl() : manager, policies);
    }

    public String the_name() {
        // For the root, lastIndexOf returns -1 and the whole path "RootPOA" is returned.
        return path.substring(path.lastIndexOf('/') + 1);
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

    /**
     * Only system-assigned ids are supported: the first is "0".getBytes(), the next "1", and so
     * on; callers already hold this POA's lock.
     */
    private byte[] activate(Servant servant) throws WrongPolicy {
        if (((IdAssignmentPolicy) getPolicy(19)).value() != IdAssignmentPolicyValue.SYSTEM_ID) {
            throw new WrongPolicy();
        }
        return put(String.valueOf(nextId++).getBytes(), servant);
    }

    public synchronized void activate_object_with_id(byte[] id, Servant servant) throws ServantAlreadyActive, ObjectAlreadyActive {
        // The object id is checked first, so when both the id and the servant are taken,
        // ObjectAlreadyActive wins.
        if (refs.containsKey(ByteBuffer.wrap(id))) {
            throw new ObjectAlreadyActive();
        }
        if (ids.containsKey(servant)) {
            throw new ServantAlreadyActive();
        }
        put(id, servant);
    }

    /** The reference calls the servant colocated until it is deactivated. */
    private byte[] put(byte[] id, Servant servant) {
        // The servant gets an ORB delegate first; the reference then takes its type id from the
        // first of the servant's interfaces and the key from server id, path and object id.
        orb.set_delegate(servant);
        ObjectImpl ref = (ObjectImpl) orb.toObject(orb.createIOR(servant._all_interfaces(this, id)[0],
            new ObjectKey(orb.getServerId(), ObjectKey.POA, path.getBytes(), id)));
        ((ClientDelegate) ref._get_delegate()).setServant(servant, manager.colocated);
        // The map entries are added only after the reference is bound to the servant and the
        // manager's colocated delegate, so local calls also pass the manager's state check.
        refs.put(ByteBuffer.wrap(id), ref);
        ids.put(servant, id);
        return id;
    }

    public synchronized void deactivate_object(byte[] id) throws ObjectNotActive {
        // id_to_servant throws ObjectNotActive for an unknown id before either map is changed.
        ids.remove(id_to_servant(id));
        ((ClientDelegate) ((ObjectImpl) refs.remove(ByteBuffer.wrap(id)))._get_delegate()).setServant(null, null);
    }

    public synchronized byte[] servant_to_id(Servant servant) throws ServantNotActive, WrongPolicy {
        byte[] id = (byte[]) ids.get(servant);
        // A known servant returns its stored id; an unknown one is activated only under
        // IMPLICIT_ACTIVATION, and otherwise ServantNotActive is thrown.
        if (id == null && ((ImplicitActivationPolicy) getPolicy(20)).value()
            != ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION) {
            throw new ServantNotActive();
        }
        return id != null ? id : activate(servant);
    }

    public synchronized org.omg.CORBA.Object servant_to_reference(Servant servant) throws ServantNotActive, WrongPolicy {
        return (org.omg.CORBA.Object) refs.get(ByteBuffer.wrap(servant_to_id(servant)));
    }

    /**
     * Not synchronized; it relies on the Hashtable's own locking of single calls.
     */
    public org.omg.CORBA.Object id_to_reference(byte[] id) throws ObjectNotActive {
        Object ref = refs.get(ByteBuffer.wrap(id));
        if (ref == null) {
            throw new ObjectNotActive();
        }
        return (org.omg.CORBA.Object) ref;
    }

    public Servant id_to_servant(byte[] id) throws ObjectNotActive {
        // The servant is read back from the reference's ClientDelegate, not from the servant-to-id
        // map.
        return (Servant) ((ClientDelegate) ((ObjectImpl) id_to_reference(id))._get_delegate()).getCorbaServant();
    }

    public Servant reference_to_servant(org.omg.CORBA.Object ref) throws ObjectNotActive, WrongAdapter {
        return id_to_servant(reference_to_id(ref));
    }

    public byte[] reference_to_id(org.omg.CORBA.Object reference) throws WrongAdapter {
        ObjectKey key = orb.objectToIOR(reference).getProfile().getObjectKeyObject();
        // The key's POA name must equal this POA's path bytes; a reference from any other POA
        // gives WrongAdapter.
        if (!Arrays.equals(path.getBytes(), key.getPOAName())) {
            throw new WrongAdapter();
        }
        return key.getBytes();
    }

    /**
     * Returns the stored reference rather than the servant, or null when the POA or the object id
     * is unknown.
     */
    public Object getServant(ObjectKey key) {
        POAImpl poa = (POAImpl) getPOA(orb, key.getPOAName());
        return poa == null ? null : poa.refs.get(ByteBuffer.wrap(key.getBytes()));
    }

    public boolean isServantSupported() {
        return true;
    }

    /**
     * The key's POA, not this root, supplies the manager and servant; enter blocks while that
     * manager holds and throws TRANSIENT or OBJ_ADAPTER otherwise, and these come back as
     * system-exception responses.
     */
    public ServerResponse dispatch(ServerRequest request) {
        ServerRequestReader reader = (ServerRequestReader) request;
        ObjectKey key = reader.getObjectKeyObject();
        try {
            locate(key);
            POAImpl poa = (POAImpl) getPOA(orb, key.getPOAName());
            poa.manager.enter();
            return ServerDelegate.invoke(poa.id_to_servant(key.getBytes()), reader);
        } catch (SystemException e) {
            return reader.createSystemExceptionResponse(e);
        } catch (ObjectNotActive e) {
            // The whole dispatch is repeated, so locate runs again for the same key.
            return dispatch(request); // deactivated meanwhile
        }
    }

    /**
     * The activate flag is ignored, and only a direct child's full path is looked up.
     */
    public POA find_POA(String name, boolean activate) throws AdapterNonExistent {
        POA poa = (POA) poas.get(path + "/" + name);
        if (poa == null) {
            throw new AdapterNonExistent();
        }
        return poa;
    }

    /** Children first; the references of the objects deactivated get OBJECT_NOT_EXIST. */
    public synchronized void destroy(boolean etherealize, boolean wait) {
        // Each child locks itself while destroying, and its own children go first, so the tree is
        // torn down from the leaves.
        for (POA child : the_children()) {
            child.destroy(etherealize, wait);
        }
        // Removing the path first makes getPOA and dispatch stop finding this POA before its
        // objects are deactivated.
        poas.remove(path);
        // The ids are copied to an array because deactivate_object removes entries from the map
        // during the loop.
        for (Object id : ids.values().toArray()) {
            try {
                deactivate_object((byte[]) id);
            } catch (ObjectNotActive e) {
                // not possible while this POA is locked
            }
        }
    }

    public POA the_parent() {
        return parent;
    }

    /**
     * Scans every POA in the shared table and keeps those whose parent is exactly this one, so
     * grandchildren are left out.
     */
    public POA[] the_children() {
        ArrayList children = new ArrayList();
        for (Enumeration e = poas.elements(); e.hasMoreElements();) {
            POAImpl poa = (POAImpl) e.nextElement();
            if (poa.parent == this) {
                children.add(poa);
            }
        }
        return (POA[]) children.toArray(new POA[0]);
    }

    /**
     * Adapter activators, servant managers, default servants and reference creation without a
     * servant all throw NO_IMPLEMENT.
     */
    public AdapterActivator the_activator() {
        throw new NO_IMPLEMENT();
    }

    public void the_activator(AdapterActivator a) {
        throw new NO_IMPLEMENT();
    }

    public ServantManager get_servant_manager() {
        throw new NO_IMPLEMENT();
    }

    public void set_servant_manager(ServantManager m) {
        throw new NO_IMPLEMENT();
    }

    public Servant get_servant() {
        throw new NO_IMPLEMENT();
    }

    public void set_servant(Servant s) {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Object create_reference(String type) {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Object create_reference_with_id(byte[] id, String type) {
        throw new NO_IMPLEMENT();
    }

    /**
     * These are the same path bytes that object keys carry and getPOA decodes.
     */
    public byte[] id() {
        return path.getBytes();
    }
}
