/*
 * Keeps an ORB's configuration, lifecycle state and initial references, converts between IORs and
 * objects, and builds Anys and TypeCodes. set_parameters must run first: it fills propList, builds
 * the subcontract registry and interceptor manager, selects the transport, sets state 1 and may
 * start listening. Every configuration getter reads propList on each call. State moves from 1 to 2
 * on the first listen and is later raised past 2 through setState, which ends run(); checkState
 * guards the public entry points that call it. Subclasses supply the transport, listener,
 * bootstrap server, output streams and the lookup of local objects.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.CurrentCreator;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.IOR;
import com.ibm.rmi.Profile;
import com.ibm.rmi.iiop.ColocatedOutputStream;
import com.ibm.rmi.iiop.FragmentObserver;
import com.ibm.rmi.iiop.TransportInterface;
import com.ibm.rmi.pi.InterceptorManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ValueFactory;

/**
 * The ORB's configuration, state, initial references, object references and type factories.
 * States: 1 started, 2 listening, 3 shutting down, 4 shut down, 5 destroyed.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB {
    /**
     * Later sources overwrite earlier ones, and each getter reads this table when called, so a
     * property changed after startup affects later calls.
     */
    protected Properties propList = new Properties();

    protected SubcontractRegistry subcontractRegistry;

    /** run() waits on it until shutdown. */
    protected Object shutdownObj = new Object();

    /**
     * Stays 0 until set_parameters sets 1; checkState lets state 0 through.
     */
    private int state;
    /**
     * Values are either objects, including the RootPOA subcontract, or unparsed IOR strings from
     * ORBInitRef that are parsed when resolved. Hashtable synchronizes each single access.
     */
    private final Hashtable initialReferences = new Hashtable();
    /**
     * Keyed by repository id; registering again under the same id replaces the earlier factory.
     */
    private final Hashtable valueFactories = new Hashtable();
    private final ThreadPool threadPool = new ThreadPool();
    /**
     * Each thread sees only the proxy state it set itself.
     */
    private final ThreadLocal proxyServantInvoke = new ThreadLocal();
    private InterceptorManager interceptorManager;
    private SocketTimer socketTimer;

    /** The delegate of an object disconnected from its servant. */
    private final Delegate disconnectedDelegate = new Delegate() {
        // COMPLETED_NO because nothing is sent before the failure.
        private OBJECT_NOT_EXIST gone() {
            return new OBJECT_NOT_EXIST("object disconnected", 0, CompletionStatus.COMPLETED_NO);
        }

        public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
            throw gone();
        }

        public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
            return self;
        }

        public void release(org.omg.CORBA.Object self) {
        }

        public boolean is_a(org.omg.CORBA.Object self, String id) {
            throw gone();
        }

        public boolean non_existent(org.omg.CORBA.Object self) {
            // Answers true instead of throwing, so non_existent checks on a disconnected object
            // still succeed.
            return true;
        }

        public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
            return self == other;
        }

        public int hash(org.omg.CORBA.Object self, int max) {
            return System.identityHashCode(self) % (max + 1);
        }

        public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String op) {
            throw gone();
        }

        public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String op,
                                                    org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result) {
            throw gone();
        }

        public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String op,
                                                    org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result,
                                                    org.omg.CORBA.ExceptionList el, org.omg.CORBA.ContextList cl) {
            throw gone();
        }

        public OutputStream request(org.omg.CORBA.Object self, String op, boolean responseExpected) {
            throw gone();
        }
    };

    /**
     * System properties, then props, then "-ORBName value" arguments (as org.omg.CORBA.ORBName);
     * registers the subcontracts, runs the ORB initializers, picks the transport, and listens when
     * a listener or bootstrap port is configured.
     */
    protected void set_parameters(String[] args, Properties props) {
        // System properties go in first so that props and then arguments can override them.
        propList.putAll(System.getProperties());
        if (props != null) {
            propList.putAll(props);
        }
        // The property form is registered before the arguments, so a -ORBInitRef argument with the
        // same name replaces it.
        addInitRef(propList.getProperty("org.omg.CORBA.ORBInitRef"));
        // Each flag consumes the next argument as its value, and a trailing flag with no value is
        // ignored; for example, {"-ORBInitialPort", "900"} sets org.omg.CORBA.ORBInitialPort to
        // 900. Arguments that do not start with -ORB are skipped one at a time.
        for (int i = 0; args != null && i + 1 < args.length; i++) {
            if (args[i].equals("-ORBInitRef")) {
                addInitRef(args[++i]);
            } else if (args[i].startsWith("-ORB")) {
                propList.setProperty("org.omg.CORBA." + args[i].substring(1), args[++i]);
            }
        }
        subcontractRegistry = new SubcontractRegistry((com.ibm.rmi.iiop.ORB) this);
        // The registry has to exist before RootPOA is registered, because the RootPOA entry is the
        // POA subcontract looked up from it.
        subcontractRegistry.registerServerSubcontract(ServerDelegate.class.getName(), ObjectKey.CONNECT, 0);
        subcontractRegistry.registerServerSubcontract("com.ibm.rmi.poa.POAImpl", ObjectKey.POA, 0);
        initialReferences.put("RootPOA", subcontractRegistry.getServerSubcontract(ObjectKey.POA));
        // The manager is registered as PICurrent before init runs the initializers with the
        // completed properties.
        interceptorManager = new InterceptorManager(this);
        registerCurrentCreator("PICurrent", interceptorManager);
        interceptorManager.init(args, propList);
        // The transport is selected before the SocketTimer is built, because the timer takes the
        // transport's connection table.
        setTransportMode();
        // State 1 is set before listen, so the listen below moves the ORB to state 2.
        state = 1;
        socketTimer = new SocketTimer(getTransport().getConnectionTable());
        // With the default port of 0 nothing listens yet; createIOR starts listening when the
        // first reference is made.
        if (getListenerPort() != 0) {
            listen(getListenerPort());
        }
        if (propList.getProperty("com.ibm.CORBA.BootstrapPort") != null) {
            createBootstrapServer(propList);
        }
    }

    /** Registers an ORBInitRef "name=IOR"; the IOR is turned into an object when resolved. */
    private void addInitRef(String ref) {
        // The name needs at least one character before '='; for example, "NameService=IOR:..."
        // registers NameService, while null, a string with no '=', or "=x" is ignored.
        int eq = ref == null ? -1 : ref.indexOf('=');
        if (eq > 0) {
            initialReferences.put(ref.substring(0, eq), ref.substring(eq + 1));
        }
    }

    protected void set_parameters(java.applet.Applet app, Properties props) {
        // The applet is ignored, and configuration comes only from system properties and props.
        set_parameters((String[]) null, props);
    }

    // Implemented by com.ibm.rmi.iiop.ORB.
    public abstract void setTransportMode();

    public abstract TransportInterface getTransport();

    public abstract ClientGIOP getClientGIOP();

    public abstract void createListener(int port);

    public abstract Profile getServerIIOPProfile();

    protected abstract void createBootstrapServer(Properties p);

    protected abstract void registerCurrentCreator(String identifier, CurrentCreator creator);

    protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream();

    protected abstract ColocatedOutputStream newOutputStream(FragmentObserver fo, ClassLoader cl);

    protected abstract org.omg.CORBA.Object lookupLocalObject(Class curPos, Class endPos,
                                                              com.ibm.CORBA.iiop.IOR ior, ObjectKey key);

    // State

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** After shutdown the ORB refuses use with BAD_INV_ORDER (OMG minor 4). */
    public void checkState() {
        // States 0 to 3 pass, so an ORB that is shutting down is still usable.
        if (state == 4 || state == 5) {
            throw new BAD_INV_ORDER("the ORB is shut down", 0x4F4D0004, CompletionStatus.COMPLETED_NO);
        }
    }

    /** Opens a listener on port (0: any free port); the first one moves the ORB to state 2. */
    public synchronized void listen(int port) {
        // If createListener throws, the state is left unchanged.
        createListener(port);
        // Only the move from 1 to 2 happens here; later listens leave the state alone.
        if (state == 1) {
            state = 2;
        }
    }

    /** A reference to this ORB's listener for the object key; listens first if need be. */
    public synchronized IOR createIOR(String typeId, ObjectKey key) {
        // The first reference made on an ORB that is not yet listening opens the configured port,
        // which may be 0 for any free port.
        if (state == 1) {
            listen(getListenerPort());
        }
        // Host and port come from the server profile after listening, so a port of 0 is replaced
        // by the port actually bound.
        Profile p = getServerIIOPProfile();
        return new IOR(this, typeId, p.getHost(), p.getPort(), key);
    }

    /** Waits until shutdown; shutdown wakes one waiter, and each woken one wakes the next. */
    public void run() {
        // Throws at once if the ORB is already shut down, rather than waiting.
        checkState();
        synchronized (shutdownObj) {
            // States 0, 1 and 2 keep waiting; any state from 3 up ends the wait.
            while (state < 3) {
                try {
                    shutdownObj.wait();
                } catch (InterruptedException e) {
                    // An interrupt makes run return early.
                    return;
                }
            }
            shutdownObj.notify();
        }
    }

    // Configuration

    private int intProperty(String name, int dflt) {
        String v = propList.getProperty(name);
        // The value is trimmed before parsing, so " 900 " gives 900; a value that is not a number
        // throws NumberFormatException.
        return v == null ? dflt : Integer.parseInt(v.trim());
    }

    private boolean booleanProperty(String name) {
        // An absent property, or any value other than "true" in any case, gives false.
        return Boolean.parseBoolean(propList.getProperty(name));
    }

    protected String getProperty(String name) {
        return propList.getProperty(name);
    }

    public String getORBId() {
        return propList.getProperty("org.omg.CORBA.ORBId");
    }

    /** -1 when none is configured. */
    public int getServerId() {
        return intProperty("com.ibm.CORBA.ServerId", -1);
    }

    /** The host written into this ORB's references. */
    public String getORBServerHost() {
        // The LocalHost property takes precedence over the lookup, and "localhost" is used when
        // the lookup fails.
        String host = propList.getProperty("com.ibm.CORBA.LocalHost");
        if (host == null) {
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                host = "localhost";
            }
        }
        return host;
    }

    public int getListenerPort() {
        // 0 both means any free port to listen and, in set_parameters, means no listener at
        // startup.
        return intProperty("com.ibm.CORBA.ListenerPort", 0);
    }

    protected int getFragmentSize() {
        return intProperty("com.ibm.CORBA.FragmentSize", 1024);
    }

    protected int getBufferSize() {
        return intProperty("com.ibm.CORBA.BufferSize", 2048);
    }

    public int getHighWaterMark() {
        return intProperty("com.ibm.CORBA.HighWaterMark", 240);
    }

    public int getLowWaterMark() {
        return intProperty("com.ibm.CORBA.LowWaterMark", 100);
    }

    public int getConnectionMultiplicity() {
        return intProperty("com.ibm.CORBA.ConnectionMultiplicity", 1);
    }

    protected int getSocketQueueDepth() {
        return intProperty("com.ibm.CORBA.SocketQueueDepth", 50);
    }

    public boolean useWorkQueue() {
        return booleanProperty("com.ibm.CORBA.UseWorkQueue");
    }

    public boolean useCFW() {
        return booleanProperty("com.ibm.CORBA.ChannelFramework");
    }

    /** Whether an interrupt ends a client's wait for its reply (with COMM_FAILURE). */
    protected boolean getAllowUserInterrupt() {
        return booleanProperty("com.ibm.CORBA.AllowUserInterrupt");
    }

    protected boolean getAlwaysUseOMG4796() {
        return booleanProperty("com.ibm.CORBA.AlwaysUseOMG4796");
    }

    public int getCharEncoding() {
        // Fixed, whatever is configured.
        return com.ibm.rmi.iiop.CDROutputStream.ISO_8859_1;
    }

    public int getWCharEncoding() {
        return com.ibm.rmi.iiop.CDROutputStream.UTF_16;
    }

    // Code sets and versions are fixed, values need no codebase, and no container is plugged in:
    // these have nothing to announce.

    public PartnerVersion getPartnerVersion() {
        return null;
    }

    protected ServiceContext getPartnerServiceCtx() {
        return null;
    }

    protected CodeSetComponentInfo getCodeSetComponentInfo() {
        return null;
    }

    protected ObjectImpl getCodeBaseServant(PartnerVersion partnerVersion) {
        return null;
    }

    public J2EEContainerPlugin getJ2EEContainerPlugin() {
        return null;
    }

    // Parts

    public SubcontractRegistry getSubcontractRegistry() {
        return subcontractRegistry;
    }

    public ThreadPool getThreadPool() {
        return threadPool;
    }

    /** The thread pool when colocated copies use a worker thread (UseWorkQueue), else null. */
    public ThreadPool getColocatedThreadPool() {
        // The same shared pool as getThreadPool, not a separate one.
        return useWorkQueue() ? threadPool : null;
    }

    public Object getInterceptorManager() {
        return interceptorManager;
    }

    public SocketTimer getSocketTimer() {
        return socketTimer;
    }

    public Delegate getDisconnectedDelegate() {
        return disconnectedDelegate;
    }

    /** The proxy state of the colocated call running on this thread. */
    public ServantObject getProxyServantInvoke() {
        return (ServantObject) proxyServantInvoke.get();
    }

    public void setProxyServantInvoke(ServantObject so) {
        proxyServantInvoke.set(so);
    }

    // Initial references

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName {
        // Rejects null, empty, and every name already listed, including RootPOA and ORBInitRef
        // names, so no entry can be overwritten. The call also fails after shutdown, because
        // list_initial_services checks the state.
        if (id == null || id.length() == 0 || Arrays.asList(list_initial_services()).contains(id)) {
            throw new InvalidName(id);
        }
        initialReferences.put(id, obj);
    }

    /** Held references and ORBInitRefs first, then the ORB at ORBInitialHost and ORBInitialPort. */
    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        checkState();
        // A held string is parsed again on every resolve, and the result is not stored back.
        Object obj = initialReferences.get(id);
        if (obj instanceof String) {
            return string_to_object((String) obj);
        }
        if (obj != null) {
            return (org.omg.CORBA.Object) obj;
        }
        // The remote lookup is tried only when ORBInitialPort is set; the host defaults to
        // localhost.
        String port = propList.getProperty("org.omg.CORBA.ORBInitialPort");
        if (port != null) {
            return resolve_initial_references_remote(id,
                new String[] {propList.getProperty("org.omg.CORBA.ORBInitialHost", "localhost"), port});
        }
        throw new InvalidName(id);
    }

    /** Asks the bootstrap server at host and port (modifierList) for the reference. */
    protected org.omg.CORBA.Object resolve_initial_references_remote(String id, String[] modifierList)
        throws InvalidName {
        // Targets the bootstrap object key "INIT" with an empty type id at the given host and
        // port; a port that is not a number throws NumberFormatException.
        ObjectImpl boot = (ObjectImpl) toObject(new IOR(this, "", modifierList[0], Integer.parseInt(modifierList[1]),
            new ObjectKey(-1, ObjectKey.BOOTSTRAP, null, "INIT".getBytes())));
        for (;;) {
            try {
                // A forwarded bootstrap reference makes the loop send the request again to the new
                // location.
                OutputStream out = boot._request("get", true);
                out.write_string(id);
                org.omg.CORBA.Object obj = boot._invoke(out).read_Object();
                // A nil reference from the server is reported as an unknown name.
                if (obj == null) {
                    throw new InvalidName(id);
                }
                return obj;
            } catch (RemarshalException e) {
                // forwarded: ask again
            } catch (ApplicationException e) {
                throw new InvalidName(id);
            }
        }
    }

    public String[] list_initial_services() {
        checkState();
        // Returns a snapshot; later registrations do not appear in it.
        return (String[]) initialReferences.keySet().toArray(new String[0]);
    }

    // References

    public void connect(org.omg.CORBA.Object obj) {
        checkState();
        ((ServerDelegate) subcontractRegistry.getServerSubcontract(ObjectKey.CONNECT)).export(obj);
    }

    public void disconnect(org.omg.CORBA.Object obj) {
        checkState();
        ((ServerDelegate) subcontractRegistry.getServerSubcontract(ObjectKey.CONNECT)).unexport(obj);
    }

    public String object_to_string(org.omg.CORBA.Object obj) {
        checkState();
        // A null object is stringified as a null IOR.
        return objectToIOR(obj).stringify();
    }

    public org.omg.CORBA.Object string_to_object(String str) {
        checkState();
        return toObject(IOR.parse(this, str));
    }

    public com.ibm.CORBA.iiop.IOR objectToIOR(org.omg.CORBA.Object obj) {
        if (obj == null) {
            // A null object becomes an IOR with an empty type id and no profile, which toObject
            // turns back into null.
            return new IOR(this, "", null);
        }
        Delegate d = ((ObjectImpl) obj)._get_delegate();
        if (d instanceof ClientDelegate) {
            return ((ClientDelegate) d).marshal();
        }
        // Only objects whose delegate is a ClientDelegate have a reference; others are rejected.
        throw new BAD_PARAM("not a reference of this ORB", 0, CompletionStatus.COMPLETED_NO);
    }

    /**
     * The object for a reference: the local servant's object when the reference is this ORB's,
     * otherwise a new object whose ClientDelegate holds the reference.
     */
    public org.omg.CORBA.Object toObject(IOR ior) {
        // A null IOR maps back to Java null.
        if (ior.isNull()) {
            return null;
        }
        if (ior.getProfile() != null) {
            // The subclass decides whether the object key belongs to a local servant, searching
            // from the runtime class up to this class.
            org.omg.CORBA.Object local = lookupLocalObject(getClass(), ORB.class, ior, ior.getProfile().getObjectKeyObject());
            if (local != null) {
                return local;
            }
        }
        final String typeId = ior.getTypeId();
        // The new stub knows only the reference's type id, which is what is_a_byRepid checks
        // locally.
        ObjectImpl obj = new ObjectImpl() {
            public String[] _ids() {
                return new String[] {typeId};
            }
        };
        // A new stub and delegate are built on each call, so two conversions of the same string
        // give distinct objects; is_equivalent still reports them equal.
        com.ibm.CORBA.iiop.ClientDelegate d = new com.ibm.CORBA.iiop.ClientDelegate();
        d.setOrb(this, ior);
        obj._set_delegate(d);
        return obj;
    }

    // Streams and values

    public OutputStream create_output_stream() {
        return newOutputStream();
    }

    public org.omg.CORBA_2_3.portable.OutputStream create_colocated_outputstream(FragmentObserver fo, ClassLoader cl) {
        return newOutputStream(fo, cl);
    }

    public ValueFactory register_value_factory(String id, ValueFactory factory) {
        // Returns the factory previously registered under the id, or null when there was none.
        return (ValueFactory) valueFactories.put(id, factory);
    }

    public ValueFactory lookup_value_factory(String id) {
        return (ValueFactory) valueFactories.get(id);
    }

    public Any create_any() {
        return new AnyImpl(this);
    }

    // TypeCodes

    public TypeCode get_primitive_tc(TCKind kind) {
        return new TypeCodeImpl(kind);
    }

    private TypeCode members(TCKind kind, String id, String name, StructMember[] members) {
        // Splits the members into parallel name and type arrays in the same order.
        String[] names = new String[members.length];
        TypeCode[] types = new TypeCode[members.length];
        for (int i = 0; i < members.length; i++) {
            names[i] = members[i].name;
            types[i] = members[i].type;
        }
        return new TypeCodeImpl(kind, id, name, names, types, null, 0);
    }

    public TypeCode create_struct_tc(String id, String name, StructMember[] members) {
        return members(TCKind.tk_struct, id, name, members);
    }

    public TypeCode create_exception_tc(String id, String name, StructMember[] members) {
        return members(TCKind.tk_except, id, name, members);
    }

    public TypeCode create_enum_tc(String id, String name, String[] members) {
        // The enum member names use the same names slot as struct members, with no types.
        return new TypeCodeImpl(TCKind.tk_enum, id, name, members, null, null, 0);
    }

    public TypeCode create_alias_tc(String id, String name, TypeCode original) {
        return new TypeCodeImpl(TCKind.tk_alias, id, name, null, null, original, 0);
    }

    public TypeCode create_interface_tc(String id, String name) {
        return new TypeCodeImpl(TCKind.tk_objref, id, name, null, null, null, 0);
    }

    public TypeCode create_string_tc(int bound) {
        // A bound of 0 means an unbounded string.
        return new TypeCodeImpl(TCKind.tk_string, null, null, null, null, null, bound);
    }

    public TypeCode create_wstring_tc(int bound) {
        return new TypeCodeImpl(TCKind.tk_wstring, null, null, null, null, null, bound);
    }

    public TypeCode create_sequence_tc(int bound, TypeCode element) {
        // The element type goes into the content slot that create_alias_tc uses for the original
        // type.
        return new TypeCodeImpl(TCKind.tk_sequence, null, null, null, null, element, bound);
    }

    // Unions, arrays and recursive sequences are not among the kinds covered.

    public TypeCode create_union_tc(String id, String name, TypeCode discriminator, UnionMember[] members) {
        throw new NO_IMPLEMENT("union TypeCodes");
    }

    public TypeCode create_recursive_sequence_tc(int bound, int offset) {
        throw new NO_IMPLEMENT("recursive TypeCodes");
    }

    public TypeCode create_array_tc(int length, TypeCode element) {
        throw new NO_IMPLEMENT("array TypeCodes");
    }
}
