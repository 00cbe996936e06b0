/*
 * Runs CORBA calls on a local servant while one is registered in the subcontract registry under
 * the IOR's object key, and hands every other call to the superclass's remote path.
 * servant_preinvoke and servant_postinvoke are always paired. Preinvoke raises the servant's
 * request counter, runs local interceptors and may put a proxy in place of the servant. Postinvoke
 * undoes each of these steps. The fields localServant, disconnected and serverDelegate are shared
 * by the synchronized methods, and unexport, is_local and decrementRequestCounter coordinate
 * through them. Proxy calls reach invoke0, which reads the ServantObject that preinvoke published
 * on the ORB, checks the method under a security manager, and calls the real servant by
 * reflection, copying values between class loaders when the types do not match.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.rmi.corba.GetInterface;
import com.ibm.rmi.corba.IsA;
import com.ibm.rmi.corba.NonExistent;
import com.ibm.rmi.corba.ProxyStub;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.pi.LocalRequest;
import com.ibm.rmi.util.ProxyUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.ReflectPermission;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.ArrayDeque;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.Streamable;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Delegate that runs calls on a local servant while one is registered for the IOR's object key,
 * and otherwise uses the remote path of the superclass. Its public InvocationHandler.invoke always
 * throws; proxy servants are built with proxyInvocationHandler instead, so only proxies created
 * here can reach invoke0.
 */
public class ClientDelegate extends com.ibm.rmi.corba.ClientDelegate
    implements InvocationHandler {
    /**
     * Holds the tie and the target of the registered servant. It is null when no servant is known
     * or after unexport, and it is replaced each time setServant receives a non-null servant.
     */
    private ServantObjectImpl  localServant;
    /**
     * Set only when the subcontract given to setServant is a ServerDelegate. While it is non-null,
     * getLocalServant calls doPreinvoke and returnLocalServant calls doPostinvoke.
     */
    private ServerDelegate     serverDelegate;
    private boolean            disconnected;

    /**
     * Used by lookupServant to map an object key to its server subcontract.
     */
    private SubcontractRegistry registry;

    // Only used by proxies
    private final ProxyInvocationHandler proxyInvocationHandler = new ProxyInvocationHandler();

    /**
     * Kept for client callbacks; getCallbackIOR builds a routable IOR from its type id and object
     * key plus a caller-supplied host and port.
     */
    private IOR headlessIOR = null;

    private boolean clientCallback = false;

	/**
	 * Maps an expected servant type to its proxy servant and is filled lazily by
	 * createProxyServant. It is built from the SOFT cache factory over a WEAK map.
	 */
	private Cache/*Class, Reference<Object>*/ proxyCache;
	{
		proxyCache = CacheFactories.SOFT.create(MapFactories.WEAK);
	}
	
    /**
     * Each of the contexts below holds one protection domain with a null code source and a single
     * permission. invoke0 uses domainCtxt to read the servant's domain and reflectionCtxt to call
     * setAccessible, and only when a security manager is installed.
     */
    private static final PermissionCollection reflectPerms;
    private static final PermissionCollection domainPerms;
    private final static ProtectionDomain reflectProtectionDomain;
    private final static ProtectionDomain servantProtectionDomain;
    private final static AccessControlContext domainCtxt;
    private final static AccessControlContext reflectionCtxt;

    static{
	// Context that may only read the protection domain of the servant class
	domainPerms = new Permissions();
	domainPerms.add( new RuntimePermission("getProtectionDomain"));
	servantProtectionDomain = 
	    new ProtectionDomain(null, domainPerms);
	domainCtxt = new AccessControlContext(
					      new ProtectionDomain[] { servantProtectionDomain });

	// Context that may only suppress reflection access checks
	reflectPerms = new Permissions();
	reflectPerms.add( new ReflectPermission("suppressAccessChecks"));
	reflectProtectionDomain = 
	    new ProtectionDomain(null, reflectPerms);
	reflectionCtxt = new AccessControlContext(
						  new ProtectionDomain[] { reflectProtectionDomain });
    }

    @Override
	public void setOrb(com.ibm.rmi.corba.ORB orb, com.ibm.rmi.IOR ior) {
	// A headless IOR is stored whole instead of being unmarshalled, because its real address is
	// only supplied later through getCallbackIOR.
	this.clientCallback = ior.isHeadless();
	if (clientCallback) {
	    setHeadlessIOR(ior);
	} else {
	    unmarshal(ior);
	}
	setOrb((ORB) orb);
	// Sets the registry unconditionally, even though the setOrb(ORB) call above only fills it when
	// it is still null.
	registry = orb.getSubcontractRegistry();
    }

    @Override
	public void setOrb(com.ibm.rmi.corba.ORB orb, com.ibm.rmi.IOR ior, Object servant, ServerSubcontract subcontract) {
	// The ORB must be set first, because createLocalServantObject builds its ServantObjectImpl
	// with orb.
	setOrb(orb, ior);
	setServant(servant, subcontract);
    }

    @Override
	public final synchronized void unexport() {
	if (Trc.isLoggable(512L)) {Trc.begin(512L, Trc.clz(this), "unexport:282");}
			
	// The tie's delegate is swapped only when no request is in flight. Otherwise
	// decrementRequestCounter performs the swap once the count reaches zero, because
	// servantDisconnected then sees disconnected set.
	if (localServant != null && localServant.requestCount() == 0) {
	    ((ObjectImpl) localServant.tie)._set_delegate(orb.getDisconnectedDelegate());
	}
			
	// With disconnected set, the next is_local call repeats lookupServant, so a servant registered
	// again under the same key reconnects this delegate.
	disconnected = true;
	localServant = null;
	if (Trc.isLoggable(512L)) {Trc.complete(512L, Trc.clz(this), "unexport:300");}
    }

		
    @Override
	public boolean isClientCallback() {
	return clientCallback;
    }

    @Override
	public IOR getCallbackIOR(String host, int port) {
	IOR ior = null;
	if (Trc.isLoggable(512L)) {Trc.begin1(512L, "host="+host+",port="+port, Trc.clz(this), "getCallbackIOR:338");}
	// For a delegate that was not set up from a headless IOR, the method returns null.
	if (headlessIOR != null) {
	    ior = new com.ibm.rmi.IOR(orb, headlessIOR.getTypeId(), host, port, headlessIOR.getProfile().getObjectKeyObject());
	}
	if (Trc.isLoggable(512L)) {Trc.complete(512L, ior==null?(String)null:ior.stringify(), Trc.clz(this), "getCallbackIOR:347");}
	return ior;
    }

    public void setHeadlessIOR(IOR headlessIOR) {
	// Clears any IOR the superclass has already unmarshalled, so that only the headless one is
	// kept.
	if (marshal() != null) {
	    unmarshal(null);
	}
	this.headlessIOR = headlessIOR;
    }

    /******************************************************************
     * org.omg.CORBA.portable.Delegate
     ******************************************************************/
    @Override
	public final org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
	if (Trc.isLoggable(512L)) {Trc.begin1(512L, self==null?(Class)null:self.getClass(), Trc.clz(this), "get_interface_def:384");}
	if (is_local(self)) {
	    ServantObject servant = (ServantObject) servant_preinvoke(self, "_interface", Object.class);
	    // A null servant means runLocal declined, the counter could not be raised, or preinvoke
	    // caught a ForwardRequest. Re-entering the method evaluates is_local again, and after
	    // unexport or a forward it may take the remote branch.
	    if (servant == null) {
		if (Trc.isLoggable(512L)) {Trc.complete(512L, Trc.clz(this), "get_interface_def:394");}
		return get_interface_def(self);
	    }
	    try {
		if (Trc.isLoggable(512L)) {Trc.complete(512L, Trc.clz(this), "get_interface_def:401");}
		return ((GetInterface) SpecialMethod.GETINTERFACE).execute(servant.tie);
	    } finally {
		// Postinvoke runs in finally, so the request counter and the ORB's proxy state are
		// restored even if execute throws.
		servant_postinvoke(self, servant);
	    }
	} else {
	    return super.get_interface_def(self); // Remote invoke
	}
    }

    @Override
	public final boolean is_a(org.omg.CORBA.Object self, String className) {
	if (Trc.isLoggable(512L)) {Trc.begin1(512L, className, self==null?(Class)null:self.getClass(), Trc.clz(this), "is_a:430");}
	// The repository id check comes first because it needs neither the servant nor the server.
	if (is_a_byRepid(self, className)) {
	    if (Trc.isLoggable(512L)) {Trc.complete(512L, Boolean.TRUE.toString(), Trc.clz(this), "is_a:439");}
	    return true;
	} else if (is_local(self)) {
	    ServantObject servant = (ServantObject) servant_preinvoke(self, "_is_a", Object.class);
	    if (servant == null) {
		boolean is_a = is_a(self, className);
		if (Trc.isLoggable(512L)) {Trc.complete(512L, String.valueOf(is_a), Trc.clz(this), "is_a:452");}
		return is_a;
	    }
	    try {
		boolean is_a = ((IsA) SpecialMethod.ISA).execute(servant.tie, className);
		if (Trc.isLoggable(512L)) {Trc.complete(512L, String.valueOf(is_a), Trc.clz(this), "is_a:460");}
		return is_a;
	    } finally {
		servant_postinvoke(self, servant);
	    }
	} else {
	    // With no local servant, the server is asked over the remote path.
	    boolean is_a = is_a_byServer(self, className);
	    if (Trc.isLoggable(512L)) {Trc.complete(512L, String.valueOf(is_a), Trc.clz(this), "is_a:473");}
	    return is_a;
	}
    }

    @Override
	public final boolean non_existent(org.omg.CORBA.Object self) {
	if (Trc.isLoggable(512L)) {Trc.begin1(512L, self==null?(Class)null:self.getClass(), Trc.clz(this), "non_existent:492");}
		
	if (is_local(self)) {
	    ServantObject servant = null;
	    try {
		// Preinvoke sits inside the try, so an OBJECT_NOT_EXIST or OBJ_ADAPTER raised while
		// preparing the servant also counts as non-existence.
		servant = (ServantObject) servant_preinvoke(self, "_non_existent", Object.class);
		if (servant == null) {
		    boolean non_existent = non_existent(self);
		    if (Trc.isLoggable(512L)) {Trc.complete(512L, String.valueOf(non_existent), Trc.clz(this), "non_existent:505");}
		    return non_existent;
		}
		try {
		    boolean non_existent = ((NonExistent) SpecialMethod.NONEXISTENT).execute(servant.tie);
		    if (Trc.isLoggable(512L)) {Trc.complete(512L, String.valueOf(non_existent), Trc.clz(this), "non_existent:513");}
		    return non_existent;
		} finally {
		    servant_postinvoke(self, servant);
		}
	    } catch (SystemException ex) {
		// Only these two system exceptions map to true. Any other SystemException is logged and
		// rethrown.
		if (ex instanceof OBJECT_NOT_EXIST) {
		    if (Trc.isLoggable(1024L)) {Trc.warn(ex.toString(), Trc.clz(this), "non_existent:524");}
		    return true;
		} else if (ex instanceof OBJ_ADAPTER) {
		    if (Trc.isLoggable(1024L)) {Trc.warn(ex.toString(), Trc.clz(this), "non_existent:529");}
		    return true;
		} else {
		    Trc.ffdc(ex, Trc.clz(this), "non_existent:534");
		    throw ex;
		}
	    }
	}

	// Reached only when the object is not local; the local branch always returns or throws.
	return super.non_existent(self);
    }

    @Override
	public synchronized boolean is_local(org.omg.CORBA.Object self) {
	if (Trc.isLoggable(512L)) {Trc.begin1(512L, self==null?(Class)null:self.getClass(), Trc.clz(this), "is_local:565");}
		
	// After unexport this re-queries the registry. When a servant is found, setServant clears
	// disconnected, and the result below becomes true.
	if (disconnected) {
	    lookupServant(ior);
	}

	boolean isLocalState = (localServant != null && !disconnected);
	if (Trc.isLoggable(512L)) {Trc.complete(512L, String.valueOf(isLocalState), Trc.clz(this), "is_local:573");}
	return isLocalState;
    }

    @Override
	public final synchronized int incrementRequestCounter() {
	// A result of -1 tells getServantObject to return null, which servant_preinvoke passes on to
	// its caller.
	if (disconnected || localServant == null) {
	    return -1; // don't increment
	} else {
	    return localServant.incrementRequestCounter();
	}
    }

   
    @Override
	public final synchronized void decrementRequestCounter(ServantObjectImpl localSvt) {
	// Example: unexport runs while two requests are active, so the tie is left alone. The second
	// of them to return drops the count to 0, and because disconnected is set the tie then
	// receives the ORB's disconnected delegate.
	if (localSvt.decrementRequestCounter() == 0 && servantDisconnected(localSvt)) {
	    if (localSvt.tie != null) {
		((ObjectImpl) localSvt.tie)._set_delegate(orb.getDisconnectedDelegate());
	    }
	}
    }

    private boolean servantDisconnected(ServantObjectImpl localSvt){
	// A request counted against a servant whose target has since been replaced through setServant
	// is also treated as disconnected, because the targets are compared by identity.
	return disconnected || 
	    localServant==null||
	    localSvt == null ||
	    localSvt.servant != localServant.servant;
    }

    /**
     * When either the subcontract or the servant is null, no state changes, so disconnected stays
     * as it was.
     */
    private void lookupServant(IOR ior) {
	com.ibm.rmi.Profile profile = (com.ibm.rmi.Profile) ior.getProfile();
	ObjectKey key = profile.getObjectKeyObject();
	ServerSubcontract subcontract = registry.getServerSubcontract(key);
	Object servant = subcontract == null ? null : subcontract.getServant(key);
	if (servant != null) {
	    setServant(servant, subcontract);
	}
    }

    /**
     * Prepare the delegate for a servant method invocation when the servant is local (runLocal() == true).
     *
     * @param self The object that is delegating.
     * @param operation Operation identifier.
     * @param expectedType The class representing the expected servant type.
     */
    @Override
    public org.omg.CORBA.portable.ServantObject servant_preinvoke(org.omg.CORBA.Object self, String operation, Class expectedType)
    {
	if (Trc.isLoggable(512L)) {Trc.begin2(512L, operation, expectedType, Trc.clz(this), "servant_preinvoke:674");}
	// If runLocal() not true, then return a null servant object.
	boolean isRunLocal = runLocal(self, operation) ;
		
	if (!isRunLocal) {
	    if (Trc.isLoggable(512L)) {Trc.complete(512L, Trc.clz(this), "servant_preinvoke:681");}
	    return null;
	}
		
	// Use factory methods to get the servant object and servant.
	ServantObject servantObject = getServantObject();

	if (servantObject == null) {
			
	    // The request counter could not be incremented because the
	    // servant is disconnected or missing; returning a null servant
	    // lets the caller retry the lookup.
	    if (Trc.isLoggable(512L)) {Trc.complete(512L, Trc.clz(this), "servant_preinvoke:692");}
	    return null;
	}

	// The proxy state of any outer local call is saved here, so that postinvoke can restore it
	// when calls are nested.
	servantObject.previousProxy = orb.getProxyServantInvoke();
	LocalRequest localRequest = null;
	com.ibm.rmi.pi.InterceptorManager interceptorManager = (com.ibm.rmi.pi.InterceptorManager) orb.getInterceptorManager();
	boolean haveLocalClientInterceptors = interceptorManager.haveLocalClientInterceptors();
	boolean haveLocalServerInterceptors = interceptorManager.haveLocalServerInterceptors();
	// A LocalRequest is built only when local interceptors are registered. When it stays null,
	// every interceptor step in preinvoke and postinvoke is skipped.
	if (haveLocalClientInterceptors || haveLocalServerInterceptors) {
	    localRequest = new LocalRequest((ORB)orb, locatedIOR, operation, this, self);
	    servantObject.localRequest = localRequest;
	}
			
	try {
	    if (localRequest != null) {
		// The first interceptor stage runs before the servant is prepared. The second runs only
		// after any proxy has been chosen.
		localRequest.runRequestInterceptors1();
	    }

	    Object servant = getLocalServant(servantObject, operation);
	    servantObject.servant = servant;
	    servantObject.byProxy = false;

	    Class actualClass = servant.getClass();
	    // Example: if the servant's class was loaded through a loader other than expectedType's,
	    // isAssignableFrom is false, so typeMismatch is true and invoke0 copies the arguments.
	    if (needProxyServant(self,actualClass,expectedType)) {
		Object proxyServant = createProxyServant(self, expectedType);
		boolean typeMismatch = ! expectedType.isAssignableFrom(actualClass);
		if (proxyServant != null) {
		    servantObject.servant = proxyServant;
		    servantObject.typeMismatch = typeMismatch;
		    servantObject.byProxy = true;
		} else if (typeMismatch) {
		    // Without a proxy, a servant of the wrong type could not be cast by the caller, so the
		    // call fails here before anything runs.
		    throw new BAD_PARAM("Servant is not of the expected type.", 0x4942F21E, CompletionStatus.COMPLETED_NO);
		}
	    }

	    if (localRequest != null) {
		localRequest.runRequestInterceptors2();
	    }
			
	    // Publishing this ServantObject lets invoke0 on the proxy find the servant. It is also
	    // published when an outer call had set one, so that this inner call's state applies until
	    // postinvoke restores previousProxy.
	    if (servantObject.byProxy || servantObject.previousProxy != null) {
		orb.setProxyServantInvoke(servantObject);
	    }
	    if (Trc.isLoggable(512L)) {Trc.complete(512L, Trc.clz(this), "servant_preinvoke:765");}
	    return servantObject;
			
	} catch (Throwable ex) {
	    // ThreadDeath is rethrown at once, skipping logging and postinvoke.
	    if (ex instanceof ThreadDeath) {
		throw (ThreadDeath)ex;
	    }
			
	    if (!(ex instanceof ForwardRequest)) {
		Trc.ffdc(ex, Trc.clz(this), "servant_preinvoke:776");
	    }
	    if (null != localRequest) {
		localRequest.setException(ex);
	    }
	    
	    // Undoes the counter increment, any doPreinvoke, and the proxy state that were reached
	    // before the failure.
	    servant_postinvoke(self, servantObject);
			
	    // A ForwardRequest returns null just like the not-local case, and the callers in this
	    // class then retry.
	    if (ex instanceof ForwardRequest) {
		if (Trc.isLoggable(1024L)) {Trc.warn(ex.toString(), Trc.clz(this), "servant_preinvoke:794");}
		return null;
	    } else if (ex instanceof RuntimeException) {
		throw (RuntimeException)ex;
	    } else if (ex instanceof Error) {
		throw (Error)ex;
	    } else {
				
		// Checked exceptions are wrapped in UNKNOWN, because this method declares none.
		throw new UNKNOWN("Unexpected preinvoke exception while executing operation: " +
				  operation + ", class: " + expectedType +
				  ". Caught exception: " + ex.getMessage(), 0x4942FE85,
				  CompletionStatus.COMPLETED_NO);
	    }
	}
    }
	
    /**
     * Clean up the delegate after a servant method invocation when the servant is local (runLocal() == true).
     *
     * @param self The object that is delegating.
     * @param servantObject The servant object (returned from servant_preinvoke()).
     */
    @Override
    public void servant_postinvoke(org.omg.CORBA.Object self, org.omg.CORBA.portable.ServantObject servantObject)
    {
	if (Trc.isLoggable(512L)) {Trc.begin1(512L, self==null?(Class)null:self.getClass(), Trc.clz(this), "servant_postinvoke:844");}
	ServantObject localServantObject = (ServantObject) servantObject;
		
	// Mirrors the condition that preinvoke used when it published the proxy state, so the outer
	// value is restored only when preinvoke changed it.
	if (localServantObject.byProxy || localServantObject.previousProxy != null) {
	    orb.setProxyServantInvoke(localServantObject.previousProxy);
	}
		
	// The counter is decremented and doPostinvoke called before the response interceptors run.
	returnLocalServant(localServantObject);

	if (localServantObject.localRequest != null) {
	    LocalRequest localRequest = (LocalRequest) localServantObject.localRequest;
	    try {
		localRequest.runResponseInterceptors();
	    } catch (ForwardRequest forwardEx) {
		if (Trc.isLoggable(1024L)) {Trc.warn(forwardEx.toString(), Trc.clz(this), "servant_postinvoke:865");}
		// A forward from a response interceptor redirects locatedIOR and looks for a local servant
		// under the new key. Local state changes only if one is found there.
		locatedIOR = orb.objectToIOR(forwardEx.forward);
		lookupServant(locatedIOR);
	    }
	}

	if (Trc.isLoggable(512L)) {Trc.complete(512L, Trc.clz(this), "servant_postinvoke:873");}
    }

	
	
    /******************************************************************
     * Implementation of ClientDelegate methods
     ******************************************************************/

    public final void setServant(Object servant, ServerSubcontract subcontract) {
		
	// A null servant clears both fields but leaves disconnected unchanged.
	if (servant != null) {
	    localServant = (ServantObjectImpl) createLocalServantObject(servant);
	    disconnected = false;
			
	    // A subcontract that is not a ServerDelegate leaves any earlier serverDelegate in place.
	    if (subcontract instanceof ServerDelegate) {
		serverDelegate = (ServerDelegate)subcontract;
	    }
	} else {
	    localServant = null;
	    serverDelegate = null;
	}

    }
	
    protected final ServantObject createLocalServantObject(Object servant) {
	ServantObjectImpl servantObject = new ServantObjectImpl((ORB)orb);
	// For a Tie, tie is its CORBA object and servant is its target. The special methods above run
	// on tie, while invoke0 calls servant.
	if (servant instanceof Tie) {
	    servantObject.tie = ((Tie) servant).thisObject();
	    servantObject.servant = ((Tie) servant).getTarget();
	} else {
	    servantObject.tie = servant;
	    servantObject.servant = servant;
	}
	return servantObject;
    }

    @Override
	public synchronized Object getCorbaServant(){
	// Returns null while disconnected, so callers never see a servant that has been unexported.
	if (disconnected || localServant == null) {
	    return  null;
	}
	return localServant.tie;
    }

    @Override
    public final ServantObjectImpl getServant(){
	// Unlike getTarget, this returns localServant without checking disconnected.
	return localServant;
    }
		
    @Override
    public Object getTarget(){
	if (disconnected || localServant == null) {
	    return null;
	}
	return localServant.servant;
    }

    private boolean needProxyServant(Object self, Class actualClass, Class expectedClass) {
	// Callers that are themselves ProxyStub instances always get the real servant.
	if(self instanceof ProxyStub)
	    return false;
	if(!expectedClass.isAssignableFrom(actualClass)){
	    return true;
	}
	//Proxy will be made secure if the security manager is running.
	if(System.getSecurityManager()!=null){
	    return true;
	}
	return false;
		
    }

    /**
     * Return the cached proxy servant for the given type, creating it if needed.
     */
    private Object createProxyServant(org.omg.CORBA.Object self, Class type)
    {
	Object proxy = null;
	// Only a FutureEntry starts creation of a proxy. Any other value is returned as it is.
	Object servant = proxyCache.get(type);
	if (servant instanceof Cache.FutureEntry) {
	    Cache.FutureEntry fv = (Cache.FutureEntry) servant;
	    // Locking the entry makes concurrent callers for one type share a single proxy.
	    synchronized (fv) {
		servant = fv.get();
		if (servant == null) {
		    Class[] ifaces;
		    // For a class, Class.getInterfaces lists only the interfaces that class declares
		    // directly, so the proxy implements just those.
		    if (type.isInterface()) {
			ifaces = new Class[] { type };
		    } else {
			ifaces = type.getInterfaces();
		    }
		    try {
			proxy = Proxy.newProxyInstance(type.getClassLoader(), ifaces, proxyInvocationHandler);
			// The value returned by the entry's get(proxy) becomes the result. If creation throws,
			// servant stays null, and preinvoke then uses the real servant or throws BAD_PARAM on
			// a mismatch.
			servant = fv.get(proxy); }
		    catch( Exception ex)
			{
			    Trc.ffdc(ex, Trc.clz(this), "createProxyServant:1021");
			}

		}
	    }
	}

	if (servant != null) {
	    if (Trc.isLoggable(512L)) {Trc.info(512L, "Using proxy with interfaces", servant.getClass().getInterfaces(), Trc.clz(this), "createProxyServant:1030");}
	}
	return servant;
    }
	
    /**
     * Hook for subclasses.
     */
    protected boolean runLocal(org.omg.CORBA.Object self, String opName)
    {
	// By default every operation is allowed to run locally.
	return true;
    }

    protected ServantObject getServantObject()
    {
	// The new ServantObjectImpl wraps the current localServant, so returnLocalServant later
	// decrements that same instance through getLocalServantObject.
	if (incrementRequestCounter() < 0) {
	    return null;
	}
	return new ServantObjectImpl((ORB)orb,localServant);
    }
	

    protected Object getLocalServant(ServantObject servantObject, String operation)
    {
	// Allow server subcontract to prepare the servant.
	if (serverDelegate != null) {
	    ((ServantObjectImpl) servantObject).preinvoked = true;
	    ((ServantObjectImpl) servantObject).cookie = serverDelegate.doPreinvoke(localServant.tie, operation);
	}
	return localServant.servant;
    }
	

    protected void returnLocalServant(ServantObject servantObject)
    {
	ServantObjectImpl localServantObject = (ServantObjectImpl) servantObject;
	decrementRequestCounter((ServantObjectImpl)localServantObject.getLocalServantObject());
	if (localServantObject.preinvoked) {
	    // Uses the serverDelegate field as it stands when the request returns.
	    serverDelegate.doPostinvoke(null, null, null, localServantObject.cookie, null);
	}
    }
	

    /* 
     * The public invoke(Object, Method, Object[]) is overridden to throw SecurityException.
     * Proxy invocations go through ProxyInvocationHandler, which calls invoke0.
     */

    /**
     * Invokes a method of the local servant on behalf of a proxy servant.
     *
     * @param proxy The object requesting an invocation.
     * @param method The method to invoke.
     * @param paramValues The parameter values.
     */
    final Object invoke0 (Object proxy, final Method method, final Object[] paramValues)
	throws Throwable
    {
		
	// This is the ServantObject that servant_preinvoke published before the proxy was handed out.
	final ServantObject servantObject = orb.getProxyServantInvoke();
	final boolean accessible = method.isAccessible();

	if (!accessible){
	    if (Trc.isLoggable(512L))
		{Trc.info(512L, 
			  (method.getDeclaringClass().getName()+"."+ method.getName()+" is not accessible")+
			  ", " + "typeMismatch="+servantObject.typeMismatch,
			  Trc.clz(this), 
			  "invoke:1123");}
	}
	// The call goes to the real servant wrapped inside the ServantObject, never to the proxy
	// itself.
	final Object servant = servantObject.getLocalServantObject().servant;
	AccessControlContext invokeMethodCtxt = null;
	AccessControlContext invokeCtxt = null;
	final SecurityManager sm = System.getSecurityManager();
	if (sm!= null){ 
	    if (Trc.isLoggable(512L))
		{Trc.info(16L, 
			  "Security Manager is present",
			  Trc.clz(this), 
			  "invoke:1134");}

	    // When a security manager is installed, a call that lacks either the proxy or the servant
	    // is refused.
	    if(proxy == null || servant == null){
			
		if (Trc.isLoggable(512L))
		    {
			if (proxy == null){
			    Trc.warn(Long.valueOf(16L),
				     ("Insecure call, proxy is NULL."),
				     Trc.clz(this), 
				     "invoke:1141");
			}
			if (servant == null){
			    Trc.warn(Long.valueOf(16L),
				     ("Insecure call, servant is NULL."),
				     Trc.clz(this), 
				     "invoke:1144");
			}
		    }

		throw new SecurityException("Access denied, call seems to be insecure");
	    }
			
	    // A breadth-first search over the proxy's interfaces and their superinterfaces looks for
	    // the method's declaring class. Example: the proxy implements A, A extends B, and the
	    // method is declared in B. The first pass misses on A and queues it, then A is dequeued,
	    // ints becomes [B], and B matches.
	    String mname = method.getDeclaringClass().getName();
	    Class[] ints = proxy.getClass().getInterfaces();
	    boolean found = false;
	    ArrayDeque interfaces = new ArrayDeque();
	    ArrayDeque visitedInf = new ArrayDeque();
	    if (Trc.isLoggable(16L))
		{Trc.info(16L, 
			  "Searching for method on interfaces implemented by proxy",
			  Trc.clz(this), 
			  "invoke:1163");}
	    int i=0;
	    for(;;){
		while(i<ints.length && !found){
		    if(mname.equals(ints[i].getName())){
			found=true;
			break;
		    }
		    // visitedInf keeps a superinterface that is shared by several branches from being
		    // queued twice.
		    if(!visitedInf.contains(ints[i])){
			interfaces.add(ints[i]);
			visitedInf.add(ints[i]);
		    }
		    i++;
		}
		if(found||interfaces.isEmpty()){
		    break;
		}
		Class parent = (Class)interfaces.remove();
		ints = parent.getInterfaces();
		i=0;
	    }
	    if(!found){
		if (Trc.isLoggable(512L)) {Trc.warn(Long.valueOf(16L), ("Insecure call. "+method.getName() + " does not belong to proxy."), Trc.clz(this), "invoke:1192");}
		throw new SecurityException("Method is not supported via the proxy: "+method);
	    }
	    // Reads the servant's domain under domainCtxt, which grants only getProtectionDomain.
	    ProtectionDomain pd = (ProtectionDomain)AccessController.doPrivileged(
										  new PrivilegedAction(){ 
											  public Object run(){
											      return 
												  (servant.getClass().getProtectionDomain());
											  }
										      },
										  domainCtxt);
	    ProtectionDomain[] pds = new ProtectionDomain[]{pd};
	    // Limits the reflected call to the permissions of the servant class's own domain.
	    invokeCtxt = new AccessControlContext(pds);
	    // Without a security manager both contexts stay null, and the doPrivileged calls below
	    // then apply no extra context.
	    invokeMethodCtxt = reflectionCtxt;
	}
		
		
	// Without a type mismatch the method can be invoked on the servant directly.
	if (!servantObject.typeMismatch) {
	    // setAccessible is called only when the method was not already accessible, and it runs
	    // under reflectionCtxt.
	    final Method fMethod = (Method) AccessController.doPrivileged(
									  new PrivilegedExceptionAction(){
										  public Object run() throws Exception{
										      if(!accessible){
											  method.setAccessible(true);
										      }
										      return method;
										  }
									      },
									  invokeMethodCtxt);
	    try{
		return AccessController.doPrivileged(
							      new PrivilegedExceptionAction() {	public Object run() throws Exception{
								  return fMethod.invoke(servant, paramValues);
							      } 
							      },
							      invokeCtxt);
	    }catch(PrivilegedActionException pae){
		// Unwraps both layers, so the proxy's caller sees the exception that the servant itself
		// threw.
		Throwable t = pae.getException();
		if(t instanceof InvocationTargetException){
		    t = ((InvocationTargetException) t).getTargetException();
		}
		throw t;
	    }
			
	}
	
	// When a type mismatch occurs, we must invoke the equivalent server
	// method (by signature) using the server servant's class loader and
	// copy the input and output parameters via RMI copy semantics.

	final ClassLoader proxyLoader = proxy.getClass().getClassLoader();
	// Parameter types are resolved through servantLoader, while results are copied back through
	// proxyLoader.
	final ClassLoader servantLoader = servant.getClass().getClassLoader();
	try {
	    boolean copyOut = false;
			
	    final String name = method.getName();
	    final Class[] parms = method.getParameterTypes();
	    Class responseClass = method.getReturnType();
	    final Class[] servantParms = (parms != null) ? new Class[parms.length] : null;
			
	    if (parms != null) {
		for (int i = 0; i < parms.length; i++) {
		    // The component type is used only for the primitive and Streamable checks. Example: an
		    // int[] parameter is kept as it is, while a String[] parameter is resolved through
		    // Class.forName of its array name in servantLoader.
		    Class cls = parms[i].isArray() ? parms[i].getComponentType() : parms[i];
		    servantParms[i] = cls.isPrimitive() ? parms[i] : 
			Class.forName(parms[i].getName(), false, servantLoader);
		    // A Streamable parameter can carry a value back to the caller, so it turns on the
		    // copy-out path.
		    if (Streamable.class.isAssignableFrom(cls))
			copyOut = true;
		}
	    }
			

	    final Method servantMethod = (Method) AccessController.doPrivileged(
										new PrivilegedExceptionAction(){
										    public Object run() throws Exception{
											// getMethod finds only public methods, matched by name
											// and by the parameter types resolved in the servant's
											// loader.
											Method m = servant.getClass().getMethod(name, servantParms);
											m.setAccessible(true);
											return m;
										    }
										},
										invokeMethodCtxt);
	    Object[] inputs = paramValues;
	    // The input values are copied only when "out" values are possible
	    if (copyOut) {

		inputs = new Object[paramValues.length];
		System.arraycopy(paramValues, 0, inputs, 0, paramValues.length);
	    }
	    // we require RMI-IIOP copy for pass by value
	    final Object[] servantInputs = ProxyUtil.copyObjects(inputs, orb,
								 servantLoader, servantParms, null);
	    Object result = null;
	    try{
		result = AccessController.doPrivileged(
						       new PrivilegedExceptionAction(){
							   public Object run() throws Exception{
							       return servantMethod.invoke(servant, servantInputs);
							   }
						       },
						       invokeCtxt);
	    }catch(PrivilegedActionException pae){
		Throwable t = pae.getException();
		if(t instanceof InvocationTargetException){
		    t = ((InvocationTargetException)t).getTargetException();
		}
		throw t;
	    }	
			
	    if (copyOut) {
		// The Streamable slots hold their inputs entries, the other slots hold null, and the
		// result goes in the extra last slot.
		Object[] pve = new Object[paramValues.length + 1];
		for (int i = 0; i < paramValues.length; i++) {
		    if (paramValues[i] instanceof Streamable)
			pve[i] = inputs[i];
		    else
			pve[i] = null;
		}
		pve[paramValues.length] = result;

		// Example: with two parameters where the second is a holder, pve is [null, holder,
		// result]. outputs[1] replaces paramValues[1], and outputs[2] becomes the returned result.
		Object[] outputs = ProxyUtil.copyObjects(pve, orb,
							 proxyLoader, parms,
							 paramValues);
		for (int i = 0; i < paramValues.length; i++) {
		    if (outputs[i] != null)
			paramValues[i] = outputs[i];
		}

		result = outputs[paramValues.length];
				
	    } else {
				
		// we require RMI-IIOP copy for pass by value
		result = ProxyUtil.copyObject(result, orb, proxyLoader, responseClass);
	    }
			
	    return result;
	} catch (Throwable ex) {
	    // Every throwable, including the servant's own exceptions, is copied into the proxy's
	    // loader before it is rethrown.
	    throw (Throwable) ProxyUtil.copyObject(ex, orb, proxyLoader, null);
	}
    }

    /******************************************************************
     * PROXIES - do not use .invoke(.) for local invocations !
     ******************************************************************/
	
    private class ProxyInvocationHandler implements InvocationHandler
    {
	public Object invoke(Object proxy, Method method, Object[] paramValues)
	    throws java.lang.Throwable {
	    // The handler is a private field, so only proxies built by createProxyServant reach
	    // invoke0.
	    return invoke0(proxy, method, paramValues);
	}
    }
	
    @Override
	public ClientResponse invoke (ClientRequest request)
	throws RemarshalException {
	// The remote request methods below pass straight through to the superclass.
	return super.invoke(request);
    }

    @Override
	public InputStream invoke (org.omg.CORBA.Object obj, OutputStream output)
	throws ApplicationException, RemarshalException {
	return super.invoke(obj, output);
    }

    @Override
	public OutputStream request(org.omg.CORBA.Object obj, String operation, boolean responseExpected) {
	return super.request(obj, operation, responseExpected);
    }

    @Override
	public org.omg.CORBA.Request request(org.omg.CORBA.Object obj, String operation) {
	return super.request(obj, operation);
    }

    @Override
	public ClientRequest createRequest(org.omg.CORBA.Object obj, String operation, boolean responseExpected) {
	return super.createRequest(obj, operation, responseExpected);
    }

    @Override
	public ClientRequest createRequest(org.omg.CORBA.Object obj, String operation, boolean responseExpected, org.omg.CORBA.Request request) {
	return super.createRequest(obj, operation, responseExpected, request);
    }

    @Override
	public void setOrb(ORB orb) {
	super.setOrb(orb);
	// The registry may already have been set
	if (registry == null) {
	    registry = orb.getSubcontractRegistry();
	}
    }

    @Override
	public void unmarshal(IOR ior) {
	// Unmarshalling is left entirely to the superclass.
	super.unmarshal(ior);
    }
	
    @Override
	public Object invoke(Object proxy, Method method, Object[] paramValues)
        throws Throwable {	
	// Always refuses; proxy invocations go through ProxyInvocationHandler and invoke0.
	throw new SecurityException("Access to ClientDelegate.invoke denied");
    }

}
