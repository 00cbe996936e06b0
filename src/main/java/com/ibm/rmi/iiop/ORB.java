/*
 * Abstract IIOP-level ORB that owns one GIOP transport object, builds CDR and IIOP streams inside
 * privileged actions, and sends incoming server requests to the server subcontract registered for
 * each object key. The constructor picks a transient server id, creates the GIOPImpl with this ORB
 * as both ORB and request handler, may rename the calling thread, and registers a VM shutdown hook
 * that shuts the transport down. Requests arrive at process, the RequestHandler entry point;
 * locate and lookupLocalObject use the same subcontract registry. Initial references are tried
 * first against registered CurrentCreator objects, then the superclass. shutdown runs POA
 * shutdown, hook removal, transport and thread-pool cleanup and servant destruction, and destroy
 * calls shutdown first when the state calls for it.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.CurrentCreator;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.POAManagerImpl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Current;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;

public abstract class ORB extends com.ibm.rmi.corba.ORB
        implements RequestHandler {
    /**
     * Class name passed to every trace call as the source identifier.
     */
    private static final String CLASS = ORB.class.getName();

    /**
     * One object serves as both the client and server GIOP side returned by getClientGIOP and
     * getServerGIOP; getTransport reaches the transport through it.
     */
    protected GIOPImpl giopTransport;

    /**
     * Set once in the constructor; used by getServerId when the superclass has no server id, and
     * by getORBId as a hex fallback.
     */
    private int transientServerId = 0;

    /**
     * Thread group of the thread that constructed this ORB, returned by threadGroup().
     */
    protected ThreadGroup threadGroup;

    /**
     * Milliseconds at class load reduced to at most six decimal digits, e.g. 987654321 % 1000000 =
     * 654321; it appears after "P=" in renamed thread names.
     */
    public static long orbLoadTime = System.currentTimeMillis() % 1000000L;

    /**
     * Shared by all instances and guarded by lock_obj; starting at -1 means the first ORB only has
     * to avoid -1.
     */
    protected static int lastTransientServerId = -1;

    /**
     * Guards lastTransientServerId and instanceCounter across all ORB instances.
     */
    private static final Object lock_obj = new Object();

    /**
     * Incremented under lock_obj; each ORB keeps the value before the increment, so the first one
     * gets 0.
     */
    public static int instanceCounter = 0;

    public int thisInstanceNumber;


    /**
     * Parameter types used to probe whether the concrete class declares its own
     * connectRemote(Remote, boolean).
     */
    private static final Class [] oldConnectRemoteArgs = { Remote.class, boolean.class };
    /**
     * True only when the runtime class itself declares that method; getDeclaredMethod ignores
     * inherited methods, so the stub in this abstract class does not count.
     */
    protected boolean hasOldConnectRemote = false;

    /**
     * Maps an initial-reference identifier to the CurrentCreator that builds it; read by
     * get_current and list_initial_services.
     */
    private Hashtable currentCreators = new Hashtable(); 

    /**
     * Hook registered at construction, kept so shutdown can remove it; stays null if registration
     * failed.
     */
    private Thread exitHook = null;

    /**
     * Cached stream-format service context, built on first use by getStreamFormatVersionCtx.
     */
    private ServiceContext streamFormatCtx = null;


    protected ORB() {
        threadGroup = Thread.currentThread().getThreadGroup();

        /*
         * Create a transient server id that is neither -1 nor the
         * id handed out last.
         */
        synchronized (lock_obj) {
            // Takes the low 32 bits of the clock as the id, e.g. 0x100000005 gives 5; values above
            // 0x7FFFFFFF become negative ints. Two ORBs built in the same millisecond would get
            // the same value, so the loop spins until the clock moves on.
            do {
                transientServerId = (int)(System.currentTimeMillis() &
                                          0x00000000FFFFFFFFL);
            } while ((transientServerId == -1) ||
                     (transientServerId == lastTransientServerId)) ;

            // Recorded so the next constructor call picks a different id.
            lastTransientServerId = transientServerId;
        }

        // The new ORB is passed twice, once as the ORB and once as the RequestHandler whose
        // process method handles incoming requests.
        giopTransport = new GIOPImpl(this, this);

        // Add server identifier to the thread name.
        synchronized (lock_obj) {
            thisInstanceNumber = instanceCounter++;
        }

        String name = Thread.currentThread().getName();
        // Only an unnamed thread or one called "main" is renamed, e.g. "P=654321:O=0:CT"; setName
        // runs privileged because Thread.setName performs an access check.
        if (name == null || name.length() == 0 || name.equals("main")) {
            final String threadName =
                "P=" + orbLoadTime + ":" + "O=" + thisInstanceNumber + ":CT";
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    Thread.currentThread().setName(threadName);
                    return null;
                }
            });
        }

        // Clean up at VM exit
        try {
        // The hook calls getTransport().shutdown() at VM exit and swallows any exception so exit
        // is not disturbed; if registration throws, the failure is only traced and exitHook stays
        // null.
        exitHook = (Thread)AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    Thread hook = new Thread() {
                            public void run() {
                                try { getTransport().shutdown(); }
                                catch (Exception e) { }
                            }
                        };

                    Runtime.getRuntime().addShutdownHook(hook);

                    return hook;
                }
            });
        } catch (Exception e) {
            Exception cause = e;
            // Unwraps the underlying exception when it arrives wrapped, so the trace shows the
            // real cause.
            if (cause instanceof PrivilegedActionException) {
                    cause = ((PrivilegedActionException)cause).getException();
            }
            if (Trc.isLoggable(1024L)) {
                Trc.info(1024L, cause, CLASS, "<init>:316");
            }
        }


        try {
            // getDeclaredMethod throws NoSuchMethodException when the method is absent; that is
            // ignored and the flag stays false.
            hasOldConnectRemote =
                null != getClass().getDeclaredMethod("connectRemote",
                                                     oldConnectRemoteArgs);
        } catch (Exception ignore) {
        }
    }


    /**
     * A Servant gets a new POA DelegateImpl bound to this ORB on every call; any other object is
     * handled by the superclass.
     */
    public void set_delegate(Object wrapper){
        if (wrapper instanceof org.omg.PortableServer.Servant) {
            com.ibm.rmi.poa.DelegateImpl delegate = 
                new com.ibm.rmi.poa.DelegateImpl(this);
            ((org.omg.PortableServer.Servant) wrapper)._set_delegate(delegate);
        }

        else {
            super.set_delegate(wrapper);
        }
    }


    /**
     * Returns the shared GIOPImpl as the client side, after checkState.
     */
    public ClientGIOP getClientGIOP() {
        checkState();

        return giopTransport;
    }


    /**
     * Returns the same GIOPImpl as getClientGIOP, viewed as the server side.
     */
    public ServerGIOP getServerGIOP() {
        checkState();

        return giopTransport;
    }


    /**
     * Runs checkState before reaching the transport, so the shutdown hook and other callers go
     * through the same check.
     */
    public TransportInterface getTransport() {
        checkState();

        return giopTransport.getTransportInterface();
    }


    public boolean useChannelFramework() {
        return useCFW();
    }


    /**
     * Switches the GIOPImpl to the channel-framework transport when useCFW() is true, otherwise to
     * the pluggable transport, and traces which one was chosen.
     */
    public void setTransportMode() {
        if (useCFW()) {
            if (Trc.isLoggable(1024L)) {
                Trc.info(1024L, "ChannelFramework",
                         CLASS, "setTransportMode:381");
            }
            giopTransport.useChannelFrameworkTransport();
        } else {
            if (Trc.isLoggable(1024L)) {
                Trc.info(1024L, "Pluggable",
                         CLASS, "setTransportMode:385");
            }
            giopTransport.usePluggableTransport();
        }
    }


    public Profile getServerIIOPProfile() {
        return getTransport().getServerIIOPProfile();
    }


    /**
     * Every stream factory below builds its stream inside doPrivileged, so construction runs with
     * this class's permissions rather than the caller's; this one starts with a fresh 1024-byte
     * buffer and count 1024.
     */
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream() {
        return (com.ibm.CORBA.iiop.CDRInputStream) AccessController.doPrivileged(
                  new PrivilegedAction() {
                      public Object run() {
                          return new CDRInputStream(ORB.this, new byte [ 1024 ], 1024);
                      }
                  }
              );
    }

    /**
     * Wraps the caller's buffer, of which count bytes are valid.
     */
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(final byte [] buf,
                                                               final int count) {
        return (com.ibm.CORBA.iiop.CDRInputStream) AccessController.doPrivileged(
                  new PrivilegedAction() {
                      public Object run() {
                          return new CDRInputStream(ORB.this, buf, count);
                      }
                  }
              );
    }

    /**
     * Same as the buffer form, with explicit char and wchar code sets.
     */
    protected com.ibm.CORBA.iiop.CDRInputStream
        newInputStream(final byte [] buf,
                       final int count,
                       final int charCodeSet,
                       final int wcharCodeSet) {
        return (com.ibm.CORBA.iiop.CDRInputStream) AccessController.doPrivileged(
                  new PrivilegedAction() {
                      public Object run() {
                          return new CDRInputStream(ORB.this, buf, count,
                                                    charCodeSet,
                                                    wcharCodeSet);
                      }
                  }
              );
    }

    /**
     * Same as the buffer form, with the byte order given by bigEndian.
     */
    protected com.ibm.CORBA.iiop.CDRInputStream
        newInputStream(final byte [] buf,
                       final int count,
                       final boolean bigEndian) {
        return (com.ibm.CORBA.iiop.CDRInputStream) AccessController.doPrivileged(
                  new PrivilegedAction() {
                      public Object run() {
                          return new CDRInputStream(ORB.this, buf, count, bigEndian);
                      }
                  }
              );
    }

    /**
     * Combines the explicit byte order with explicit char and wchar code sets.
     */
    protected com.ibm.CORBA.iiop.CDRInputStream
        newInputStream(final byte [] buf,
                       final int count,
                       final boolean bigEndian,
                       final int charCodeSet,
                       final int wcharCodeSet) {
        return (com.ibm.CORBA.iiop.CDRInputStream) AccessController.doPrivileged(
                  new PrivilegedAction() {
                      public Object run() {
                          return new CDRInputStream(ORB.this, buf, count, bigEndian,
                                                    charCodeSet,
                                                    wcharCodeSet);
                      }
                  }
              );
    }

    /**
     * Output stream with default settings; getStreamFormatVersionCtx uses this one.
     */
    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream() {
        return (com.ibm.CORBA.iiop.CDROutputStream) AccessController.doPrivileged(
                  new PrivilegedAction() {
                      public Object run() {
                          return new CDROutputStream(ORB.this);
                      }
                  }
              );
    }


    /**
     * Output stream for colocated calls, given a fragment observer and a class loader.
     */
    protected ColocatedOutputStream newOutputStream(final FragmentObserver fo, final ClassLoader cl) {
        return (ColocatedOutputStream) AccessController.doPrivileged(
                  new PrivilegedAction() {
                      public Object run() {
                          return new ColocatedOutputStream(ORB.this, fo, cl);
                      }
                  }
              );
    }

    /**
     * Output stream set to the GIOP major and minor version given.
     */
    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(final byte maj, final byte min) {
        return (com.ibm.CORBA.iiop.CDROutputStream) AccessController.doPrivileged(
                  new PrivilegedAction() {
                      public Object run() {
                          return new CDROutputStream(ORB.this, maj, min);
                      }
                  }
              );
    }

    /**
     * Output stream with explicit char and wchar code sets.
     */
    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(final int charCodeSet,
                                                                 final int wcharCodeSet) {
        return (com.ibm.CORBA.iiop.CDROutputStream) AccessController.doPrivileged(
                  new PrivilegedAction() {
                      public Object run() {
                          return new CDROutputStream(ORB.this, charCodeSet,
                                                     wcharCodeSet);
                      }
                  }
              );
    }

    /**
     * Output stream tied to a connection.
     */
    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(final Connection conn) {
        return (com.ibm.CORBA.iiop.IIOPOutputStream) AccessController.doPrivileged(
                  new PrivilegedAction() {
                      public Object run() {
                          return new IIOPOutputStream(ORB.this, conn);
                      }
                  }
              );
    }

    /**
     * Output stream tied to a connection, with the given GIOP major and minor version.
     */
    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(final Connection conn,
                                                                  final byte maj,
                                                                  final byte min) {
        return (com.ibm.CORBA.iiop.IIOPOutputStream) AccessController.doPrivileged(
                  new PrivilegedAction() {
                      public Object run() {
                          return new IIOPOutputStream(ORB.this, conn,
                                                      maj, min);
                      }
                  }
              );
    }

    /**
     * Returns getServerId(), so a configured non-negative server id takes precedence over the
     * transient one.
     */
    public int getTransientServerId() {
        return getServerId();
    }

    /**
     * Falls back to the transient id in hex when no ORB id is set, e.g. 5 gives "5" and -2 gives
     * "fffffffe".
     */
    public String getORBId() {
        String orbIdStr = super.getORBId();

        if (orbIdStr == null) {
            return Integer.toHexString(transientServerId);
        } else {
            return orbIdStr;
        }
    }

    /**
     * Any negative superclass value means unset, e.g. -1 yields the transient id; 0 is kept as a
     * real id.
     */
    public int getServerId() {
        // If no serverId has been set, use the transientServerId.
        int serverId = super.getServerId();
        return serverId < 0 ? transientServerId : serverId;

    }


    /**
     * Requires the interceptor manager to be an InterceptorManager; any other type throws
     * ClassCastException.
     */
    public org.omg.PortableInterceptor.Interceptor [] getInterceptors() {
        return ((InterceptorManager)getInterceptorManager()).getInterceptors();
    }

    /**
     * Delegates to the subcontract registry and returns its result.
     */
    public boolean registerServerSubcontract(String codebase,
                                             int id,
                                             int version) {
        return getSubcontractRegistry().registerServerSubcontract(codebase,
                                                                  id,
                                                                  version);
    }

    /**
     * Dispatches one incoming request to the subcontract found by its object key and returns the
     * reply to send.
     */
    public ServerResponse process(ServerRequest serverRequest) {
        if (Trc.isLoggable(512L)) {
            Trc.begin1(512L,
                       "serverRequest=", serverRequest,
                       CLASS, "process:612");
        }

        // Requests reaching this handler must be ServerRequestReader instances; the cast fails
        // otherwise.
        ServerRequestReader reader = (ServerRequestReader) serverRequest;

        ObjectKey objectKeyObject = reader.getObjectKeyObject();

        if (Trc.isLoggable(512L)) {
            Trc.info(512L,
                     "got object key: ", objectKeyObject,
                     CLASS, "process:618");
        }

        ServerSubcontract serverSubcontract =
            subcontractRegistry.getServerSubcontract(objectKeyObject);

        if (Trc.isLoggable(512L)) {
            Trc.info(512L,
                     "got server subcontract: ", serverSubcontract,
                     CLASS, "process:623");
        }

        // An unknown key yields an OBJ_ADAPTER system-exception reply with COMPLETED_NO instead of
        // a thrown exception.
        if (serverSubcontract == null) {
            return
              reader.createSystemExceptionResponse(
                      new OBJ_ADAPTER(1229126529, CompletionStatus.COMPLETED_NO));
        }

        try {
            return serverSubcontract.dispatch(reader);
        }

        catch (ForwardRequestWrapper wrapper) {
            // A forward request raised during dispatch becomes a location-forward reply carrying
            // the target's IOR; any other exception propagates to the caller.
            IOR ior =
                objectToIOR(wrapper.forward.forward);

            return reader.createLocationForward(ior);
        }
    }

    /**
     * Unlike process, an unknown key is thrown as OBJECT_NOT_EXIST rather than turned into a
     * reply.
     */
    public IOR locate(ObjectKey oKey) {
        ServerSubcontract serverSubcontract =
            subcontractRegistry.getServerSubcontract(oKey);

        if (serverSubcontract == null) {
            throw new OBJECT_NOT_EXIST("Couldn't find subcontract for key " + oKey, 1229126533, CompletionStatus.COMPLETED_NO);
        }

        return serverSubcontract.locate(oKey);
    }


    public ThreadGroup threadGroup(){
        return threadGroup;
    }


    /**
     * Returns the local servant for the IOR only when its host, server id, subcontract and servant
     * all match this ORB, otherwise null; curPos and endPos are only traced.
     */
    protected org.omg.CORBA.Object lookupLocalObject(Class curPos, Class endPos,
                                                     IOR ior,
                                                     ObjectKey oKey) {
        if (Trc.isLoggable(512L)) {
            Trc.begin1(512L, curPos,
                       CLASS, "lookupLocalObject:670");
        }

        /*
         * If the IOR is local, then its host should be the same as this host.
         * If the host name doesn't match then compare the ip address.
         * Compare names before comparing IP addresses.
         */
        Profile prof = (Profile)ior.getProfile();
        // Host names are compared case-insensitively first; the address lookup below runs only
        // when the names differ.
        String host = prof.getHost();
        if ( !host.equalsIgnoreCase( getORBServerHost() ) ) {
            try {
                String hostIP = prof.getHostIPAddress();
                // Resolves this ORB's server host on each call where the names differ, then
                // compares text addresses.
                String myIP = InetAddress.getByName(getORBServerHost()).getHostAddress();
                if (!hostIP.equals(myIP)) {
                    if (Trc.isLoggable(512L)) {
                        Trc.complete(512L,
                                     "host = ", host, " - returning null.",
                                     CLASS, "lookupLocalObject:691");
                    }
                    return null;
                }
            } catch (UnknownHostException e) {
                if (Trc.isLoggable(1024L)) {
                    Trc.fail("host = ", host, " - returning null.",
                             CLASS, "lookupLocalObject:697");
                }
                return null;
            } catch (INTERNAL internal) {
                Throwable t = internal.getCause();
                if (t != null && t instanceof UnknownHostException) {
                    if (Trc.isLoggable(1024L)) {
                        Trc.fail("host = ", host, " - returning null.",
                                 CLASS, "lookupLocalObject:704");
                    }
                    return null;
                } else {
                    throw internal;
                }
            }
        }

        // Same host but a different server id means another ORB process or instance owns the
        // object.
        int serverId = oKey.getServerId();
        if (serverId != getServerId()) {
            if (Trc.isLoggable(512L)) {
                Trc.complete(512L,
                             "serverId=0x", Trc.hex(serverId), " - returning null",
                             CLASS, "lookupLocalObject:719");
            }
            return null;
        }

        ServerSubcontract server = subcontractRegistry.getServerSubcontract(oKey);
        if (server == null) {
            if (Trc.isLoggable(512L)) {
                Trc.complete(512L,
                             "no subcontract for ObjectKey=", oKey,  " - returning null",
                             CLASS, "lookupLocalObject:731");
            }
            return null;
        }
        // Subcontracts that do not support servants cannot yield a local object.
        if (!server.isServantSupported()) {
            if (Trc.isLoggable(512L)) {
                Trc.complete(512L,
                             "servant not supported - returning null",
                             CLASS, "lookupLocalObject:739");
            }
            return null;
        }

        Object impl = server.getServant(oKey);
        if (impl == null) {
            if (Trc.isLoggable(512L)) {
                Trc.complete(512L,
                             "no servant for ObjectKey=", oKey, ":returning null" ,
                             CLASS, "lookupLocalObject:747");
            }
            return null;
        }
        else {
            if (Trc.isLoggable(512L)) {
                Trc.complete(512L,
                             impl.getClass().getName(), ", CL:", impl.getClass().getClassLoader(),
                             CLASS, "lookupLocalObject:753");
            }
            // The servant must be a CORBA Object; the cast fails otherwise.
            return (org.omg.CORBA.Object)impl;
        }
    }

    /**
     * Returns null; the constructor's probe only counts this method when the concrete subclass
     * declares it again.
     */
    public Object connectRemote( Remote no, boolean yes ) {
        return null;
    }

    /**
     * Builds a new Current from the registered creator on each call; returns null when none is
     * registered for the identifier.
     */
    protected Current get_current(String identifier) {
        CurrentCreator creator = (CurrentCreator) currentCreators.get(identifier);
        if (creator != null) {
            return creator.create_current();
        }

        return null;
    }

    public org.omg.CORBA.Object resolve_initial_references(String identifier)
        throws org.omg.CORBA.ORBPackage.InvalidName {
        if (Trc.isLoggable(512L)) {
            Trc.begin1(512L, identifier,
                       CLASS, "resolve_initial_references:821");
        }

        // A CurrentCreator registered under an identifier shadows the superclass's reference with
        // the same name.
        org.omg.CORBA.Object result = get_current(identifier);
        if (result == null)
            result = super.resolve_initial_references(identifier);

        if (Trc.isLoggable(512L)) {
            Trc.complete(512L, result,
                         CLASS, "resolve_initial_references:830");
        }

        return result;
    }

    /**
     * Adds entry and exit tracing around the superclass lookup and returns its result unchanged.
     */
    protected org.omg.CORBA.Object resolve_initial_references_remote(String identifier, String [] modifierList) 
        throws org.omg.CORBA.ORBPackage.InvalidName {
        if (Trc.isLoggable(512L)) {
            Trc.beginN(512L, identifier, 
                       "modifierList=", modifierList,
                       CLASS, "resolve_initial_references_remote:841");
        }

        org.omg.CORBA.Object result = super.resolve_initial_references_remote(identifier, modifierList);

        if (Trc.isLoggable(512L)) {
            Trc.complete(512L, result,
                         CLASS, "resolve_initial_references_remote:847");
        }

        return result;
    }

    /**
     * Creator identifiers come first, in Hashtable order, then the superclass names; duplicates
     * are kept, e.g. 2 creators and 3 superclass names fill indices 0-1 and 2-4 of a 5-entry
     * array.
     */
    public String [] list_initial_services() {
        String [] superKeys = super.list_initial_services();
        int currentSize = currentCreators.size();

        String [] result = new String [superKeys.length + currentSize];
        // Starts at -1 because every write pre-increments it.
        int index = -1;
        for (Enumeration e = currentCreators.keys();
                e.hasMoreElements(); ) {
            result[++index] =
                (String)e.nextElement();
        }

        for (int i = 0; i < superKeys.length; i++) {
            result[++index] = superKeys[i];
        }

        return result;
    }


    /**
     * A later registration under the same identifier replaces the earlier creator; Hashtable
     * throws NullPointerException for a null identifier or creator.
     */
    protected void registerCurrentCreator(String identifier,
                                          CurrentCreator creator) {
        currentCreators.put(identifier, creator);
    }

    /**
     * Cached result of the CommTrace check; meaningful only once commTraceVarSet is true.
     */
    private boolean commTraceEnabled = false;
    /**
     * Once true, CommTraceIsEnabled stops reading properties and returns the cached value.
     */
    private boolean commTraceVarSet  = false;

    /**
     * On the first call, reads the property and enables the trace only for "true" in any case; a
     * present CommTraceSplit property sets the split flag whatever its value.
     */
    protected boolean CommTraceIsEnabled() {
        if (!commTraceVarSet) {
            // Set this so we don't continuously get the property value
            commTraceVarSet = true;

            String trace =
                propList.getProperty("com.ibm.CORBA.CommTrace");
            commTraceEnabled = ((trace != null) ? trace.equalsIgnoreCase("true") : false);

            // Set the split variable as this is the first time through
            if (propList.getProperty("com.ibm.CORBA.CommTraceSplit") != null)
                com.ibm.rmi.ras.Trace.split = true;
        }

        return commTraceEnabled;
    }

    /**
     * Marks the value as set so a later CommTraceIsEnabled call cannot override it from the
     * properties.
     */
    protected void enableCommTrace() {
        // Set this to be true, as this API shouldn't get cancelled 
        // by a later query of the property.
        commTraceVarSet = true;

        // Make this true as well
        commTraceEnabled = true;

        // Set the split variable if necessary
        if (propList.getProperty("com.ibm.CORBA.CommTraceSplit") != null)
            com.ibm.rmi.ras.Trace.split = true;

    }

    /**
     * Pins the cached value to false; the split flag is left as it was.
     */
    protected void disableCommTrace() {
        // force last calls to CommTraceIsEnabled() to return this value
        commTraceVarSet = true;

        // Make this false as well
        commTraceEnabled = false;
    }

    /**
     * This and the plain pass-throughs below redeclare superclass members here, which makes them
     * reachable from other classes in this package under protected access.
     */
    protected String getProperty(String name) {
        return super.getProperty(name);
    }

    protected int getFragmentSize() {
        return super.getFragmentSize();
    }

    protected int getBufferSize() {
        return super.getBufferSize();
    }

    /**
     * Returns the same value as getBufferSize.
     */
    public int getReceiveBufferSize() {
        return super.getBufferSize();
    }

    public ThreadPool getThreadPool() {
        return super.getThreadPool();
    }

    protected org.omg.CORBA.portable.ObjectImpl getCodeBaseServant(PartnerVersion partnerVersion) {
        return super.getCodeBaseServant(partnerVersion);
    }

    protected ServiceContext getPartnerServiceCtx() {
        return super.getPartnerServiceCtx();
    }

    protected CodeSetComponentInfo getCodeSetComponentInfo() {
        return super.getCodeSetComponentInfo();
    }

    protected int getSocketQueueDepth() {
        return super.getSocketQueueDepth();
    }

    /**
     * Built once: an endian marker followed by the octet 2 as the maximum stream format version,
     * wrapped as an RMICustomMaxStreamFormat service context.
     */
    protected ServiceContext getStreamFormatVersionCtx() {
        if (streamFormatCtx == null) {
            // Only generate this context once
            com.ibm.CORBA.iiop.CDROutputStream os = newOutputStream();

            os.putEndian();
            os.write_octet((byte) 2);

            streamFormatCtx =
                new com.ibm.rmi.ServiceContext(org.omg.IOP.RMICustomMaxStreamFormat.value,
                                               os.toByteArray());

            // The stream's buffer is released only after its bytes have been taken for the
            // context.
            os.releaseBuffer();
        }

        return streamFormatCtx;
    }

    protected boolean getAlwaysUseOMG4796() {
        return super.getAlwaysUseOMG4796();
    }

    protected boolean getAllowUserInterrupt() {
        return super.getAllowUserInterrupt();
    }

    /**
     * Listener creation and removal are delegated to the transport, keyed by the given id.
     */
    public void createListener(int boa_id) {
        getTransport().createListener(boa_id);
    }

    public void destroyListener(int boa_id) {
        getTransport().destroyListener(boa_id);
    }

    /**
     * The BootstrapServer is constructed with these properties and not kept by this ORB.
     */
    protected void createBootstrapServer(java.util.Properties p) {
        new BootstrapServer(this, p);
    }

    /**
     * Same as the other form, with an explicit port.
     */
    protected void createBootstrapServer(int port, java.util.Properties p) {
        new BootstrapServer(this, port, p);
    }

    /**
     * True whenever the property is present, whatever its value.
     */
    public boolean isShortExceptionDetails() {
        return propList.getProperty("com.ibm.CORBA.ShortExceptionDetails") != null;
    }

    // Shutdown with wait support
    public synchronized void shutdown(boolean waitForRequestsToComplete) {
        // The container plugin's check runs before any state change; a refusal is recorded and
        // rethrown. Only states 1 and 2 run the full shutdown; every path ends with servant
        // destruction and state 4.
        if (Trc.isLoggable(1024L)) {
            Trc.begin(1024L, CLASS, "shutdown");
        }

        // Check whether shutdown is permitted
        J2EEContainerPlugin plugin = getJ2EEContainerPlugin();
        try {
            if (plugin != null)
                plugin.checkShutdown();
        } catch (NO_PERMISSION e) {
            Trc.ffdc(e, CLASS, "shutdown:1089");
            throw e; 
        }

        checkState();

        switch( getState() ) {
            case 1:
            case 2:
                setState( 3 );

                try {
                    // State is already 3 here; one BAD_INV_ORDER minor code is rethrown under a
                    // different minor code with the "SERVANT_MANAGER_EXISTS" message, and any
                    // other is rethrown as is.
                    POAManagerImpl.shutdown(this, waitForRequestsToComplete);
                } catch (BAD_INV_ORDER bio) {
                    if (bio.minor==1330446342)
                        throw new BAD_INV_ORDER ("SERVANT_MANAGER_EXISTS",
                                                 1330446339,
                                                 CompletionStatus.COMPLETED_NO);
                    else
                        throw bio;
                }

                // Wakes one thread waiting on shutdownObj.
                synchronized (shutdownObj) {
                    shutdownObj.notify();
                }

                // Remove the shutdown hook
                try {
                    // Removing the hook keeps it from shutting the transport down again at VM
                    // exit; removal fails once the VM is already exiting, and that failure is only
                    // traced.
                    if (exitHook != null) {
                        Runtime.getRuntime().removeShutdownHook(exitHook);
                    }
                } catch (Exception e) {
                    if (Trc.isLoggable(512L)) {
                        Trc.info(512L, e, CLASS, "shutdown:1121");
                    }
                }

                // Shut down the transport
                getTransport().shutdown();

                // Thread-pool threads are cleaned up only when the work queue is in use.
                if( useWorkQueue() ) {
                    // shutdown work queue threads
                    getThreadPool().cleanup();
                }

                // notify the socket timer to awake from sleep and exit
                if( getSocketTimer() != null ) {
                    // Tells the socket timer to stop, when one exists.
                    getSocketTimer().setShutdownPending();
                }

                break;

            default:
                // Just continue with servant shutdown
               break;
        }

        // Shutdown the servants
        ServerSubcontract subcontract = 
        getSubcontractRegistry().getServerSubcontract(0);

        // getClass is called on the registry's result directly, so a subcontract for id 0 must
        // exist; servants are destroyed only when it is a ServerDelegate.
        if (ServerDelegate.class.isAssignableFrom(subcontract.getClass())) {
            if (Trc.isLoggable(512L)) {
                Trc.info(512L, Trc.clz(this), "shutdown:1136");
            }

            ((ServerDelegate)subcontract).destroyAllServants();
        }

        setState( 4 );

        if (Trc.isLoggable(1024L)) {
            Trc.complete(1024L, CLASS, "shutdown");
        }
    }

    /**
     * Checks the plugin first, then runs shutdown(true) from state 1 or 2; the re-entry works
     * because both methods lock the same ORB. The state becomes 5 only if no invocation is being
     * serviced.
     */
    public synchronized void destroy() {
        if (Trc.isLoggable(1024L)) {
            Trc.begin(1024L, CLASS, "destroy");
        }

        // Check whether destroy is permitted
        J2EEContainerPlugin plugin = getJ2EEContainerPlugin();
        try {
            if (plugin != null)
                plugin.checkDestroy();
        } catch (NO_PERMISSION e) {
            Trc.ffdc(e, CLASS, "destroy:1175");
            throw e; 
        }

        switch( getState() ) {
            case 1:
            case 2:
                shutdown(true);
                break;
        }

        if (servicing_an_invocation()) {
            throw new BAD_INV_ORDER(
                "ORB destroying while servicing a request",
                1330446339,
                CompletionStatus.COMPLETED_NO );
        }

        setState(5);

        if (Trc.isLoggable(1024L)) {
            Trc.complete(1024L, CLASS, "destroy");
        }
    }

	
    private boolean servicing_an_invocation() {
	return false;
    }
}
