package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.UtilDelegateImpl;
import com.ibm.CORBA.iiop.WorkUnit;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.util.LoaderRetriever;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * The Factory to create ObjectCopier instances.
 * 
 */
public class ObjectCopierFactory {

    final private static String CLASS = ObjectCopierFactory.class.getName();

    /**
     * Create an ObjectCopier instance
     * 
     * @param passedORB reference to the ORB.
     * @param classLoader for isLocal calls is the thread context class loader.
     * @param loaderRetriever of the target instance which would be the current application classLoader.  
     * @return ObjectCopier instance
     */
    public static ObjectCopier create(ORB passedORB, ClassLoader classLoader, LoaderRetriever loaderRetriever) {
        // Delegates with a null source object.
        return create(passedORB, classLoader, loaderRetriever, null);
    }

    private static boolean useIbmCopier(ORB passedOrb) {
        // The instanceof test comes first so the cast is never attempted on a foreign ORB.
        return passedOrb instanceof com.ibm.rmi.corba.ORB && ((com.ibm.rmi.corba.ORB) passedOrb).useWorkQueue();
    }

    /**
     * Create an ObjectCopier instance
     * 
     * @param passedORB reference to the ORB.
     * @param classLoader for isLocal calls is the thread context class loader.
     * @param loaderRetriever of the target instance which would be the current application classLoader.
     * @param srcObject reference to the source object(a normal object instance)
     * @return ObjectCopier instance
     */
    public static ObjectCopier create(ORB passedORB, ClassLoader classLoader, LoaderRetriever loaderRetriever, Object srcObject) {
        AbstractObjectCopier abstractObjectCopier;
        // The Ibm copier is chosen only for an IBM ORB that reports useWorkQueue; any other ORB
        // gets the portable copier, which never uses a worker thread.
        if (useIbmCopier(passedORB))
            abstractObjectCopier = new IbmObjectCopier(loaderRetriever);
        else
            abstractObjectCopier = new PortableObjectCopier();

        // The copier is fully initialized, including its output stream, before it is returned, so
        // callers can write to getOutputStream immediately.
        abstractObjectCopier.init(passedORB, classLoader, srcObject);

        if (Trc.isLoggable(512L))
            Trc.info(512L, CLASS, "create:84");

        return abstractObjectCopier;
    }

    /**
     * Create an ArrayCopier instance
     * 
     * @param passedORB reference to the ORB.
     * @param classLoader for isLocal calls is the thread context class loader.
     * @param loaderRetriever of the target instance which would be the current application classLoader.
     * @param srcArray reference to the source object which in this case would be the array instance
     * @param holders
     * @return ObjectCopier instance
     */
    public static ObjectCopier create(ORB passedORB, ClassLoader classLoader, LoaderRetriever loaderRetriever, Object[] srcArray, Object[] holders) {
        AbstractArrayCopier abstractArrayCopier;
        if (useIbmCopier(passedORB))
            abstractArrayCopier = new IbmArrayCopier(loaderRetriever);
        else
            abstractArrayCopier = new PortableArrayCopier();

        abstractArrayCopier.init(passedORB, classLoader, srcArray, holders);

        if (Trc.isLoggable(512L))
            Trc.info(512L, "Copier created is = " + abstractArrayCopier, CLASS, "create:101");

        return abstractArrayCopier;
    }

    /**
     * The AbstractCopier is an abstract object copier implementation that provides common functionality for
     * The Array and Object ObjectCopier.
     * 
     */
    private static abstract class AbstractCopier implements ObjectCopier, FragmentObserver, InvocationHandler, PrivilegedAction {
        // Classes to be included in the dynamic proxy instance that is returned
        // during the first fragment sent callback.
        private static final Class[] proxyTypes = new Class[] { WorkUnit.class };

        // The ThreadPool that is used to create the worker thread if needed.
        private ThreadPool threadPool = null;

        // The client ClassLoader
        private ClassLoader classLoader = null;

        // The srcObject parameter passed as part of the create call.
        private Object copy = null;

        // The saved thread context class loader.
        private ClassLoader savedContextClassLoader = null;

        // This exception is used to transmit an exception back to the client
        // thread. It is null if no exception occurred.
        private Exception exception = null;

        // Flag that is true when created and set to false when the copy has
        // completed.
        private boolean incomplete = true;

        // The output stream that is used to contain the copied objects.
        private OutputStream outputStream = null;

        // A flag to confirm that work was started. Guards against a double
        // start.
        private boolean workStarted = false;

        // The input stream that is used to copy the objects.
        private InputStream inputStream = null;

        private final LoaderRetriever loaderRetriever;

        /**
         * Construct a AbstractCopier instance.
         */
        protected AbstractCopier(LoaderRetriever loaderRetriever) {
            this.loaderRetriever = loaderRetriever;
        }

        private static final class GetContextClassLoaderAction implements PrivilegedAction<ClassLoader> {
            static final PrivilegedAction<ClassLoader> INSTANCE = new GetContextClassLoaderAction();

            public ClassLoader run() {
                return Thread.currentThread().getContextClassLoader();
            }
        }

        /**
         * Initialize the object copier.
         * 
         * @param classLoader the client thread context class loader.
         * @param srcObject the object instance to be copied.
         * @param outputStream used to store the copied object.
         * @param threadPool used when creating the colocated worker thread.
         */
        protected void init(ClassLoader classLoader, Object srcObject, OutputStream outputStream, ThreadPool threadPool) {
            this.classLoader = classLoader;
            this.copy = srcObject;
            this.outputStream = outputStream;
            this.threadPool = threadPool;
        }

        /**
         * Get the input stream that can be used to copy the object.
         * 
         * @returns InputStream
         */
        protected final InputStream getInputStream() {
            if (null == inputStream) {
                inputStream = (InputStream) getOutputStream().create_input_stream();
            }
            return inputStream;
        }

        /**
         * Wait until the copy has completed or an exception has occurred. Note: must be tolerant of the caller invoking
         * this method mutiple times.
         * 
         * the client thread must always call waitForCompletion prior to getCopy or the result is undefined.
         */
        public final void waitForCompletion() throws Exception {
            // The client thread calls doWork itself; if the worker already claimed the work,
            // workToDo returns false and this returns at once. Either way the copy runs exactly
            // once.
            doWork();
            // Must follow doWork: in the portable copiers doWork ran synchronously, so completion
            // is only asserted, while the Ibm copiers block here until the worker calls
            // setCompleted.
            waitUntilComplete();
            // Exceptions raised while reading are stored rather than thrown, since they may occur
            // on the worker thread; they are rethrown here on the client thread, and again on each
            // later call.
            Exception e = getException();
            if (null != e) {
                throw e;
            }
            if (Trc.isLoggable(512L)) {
                Trc.info(512L, "Copying Done", CLASS, "waitForCompletion:165");
            }
        }

        /**
         * FragmentObserver callback method implementation.
         * 
         * This method is called during the first fragment sent callback. The client can use this hook to start a worker
         * thread. This is only possible if a ThreadPool was specified on the create method.
         * 
         * @see com.ibm.rmi.iiop.FragmentObserver
         */
        public final void firstFragmentSent() {
            if (null != threadPool) {
                // Captured on the client thread before the worker starts, so the worker can later
                // run with the client's context class loader. Without it the worker would resolve
                // classes with whatever loader the pool thread happens to carry.
                setSavedContext(AccessController.doPrivileged(GetContextClassLoaderAction.INSTANCE));
                // Create a dynamic proxy. The invoke method will be called by
                // the new worker thread.
                WorkUnit proxy = (WorkUnit) Proxy.newProxyInstance(loaderRetriever.getUserDefinedLoader(), proxyTypes, this);

                // From here the copy may run concurrently with the client thread; workToDo ensures
                // only one of the two threads actually performs doWork.
                threadPool.startWorkerThread(proxy);
            }
        }

        /**
         * The client must implement this method.
         * 
         * This method is called by the waitForCompletion method and must return when the copying of the object is
         * done. The synchronization between the client thread and the worker thread must be done in this method.
         * During input you will need to wait until the worker thread is done and invoked setCompleted.
         */
        protected abstract void waitUntilComplete();

        /**
         * Get the client thread context class loader.
         *
         * @return ClassLoader
         */
        protected ClassLoader getClassLoader() {
            return classLoader;
        }               

        /**
         * Get the copied object. Waits until completion if still in progress.
         * 
         * @returns Object
         * @throws Exception
         */
        public Object getCopy() throws Exception {
            waitForCompletion();
            return copy;
        }

        /**
         * Get the source object to be copied.
         *
         * @return Object
         */
        protected final Object getCopyInternal() {
            return copy;
        }

        /**
         * Set the copied object.
         *
         * @param copy Object
         */
        protected void setCopy(Object copy) {
            this.copy = copy;
        }

        /**
         * Set the exception that may have occured.
         *
         * @param exception to be returned after completion
         */
        protected void setException(Exception exception) {
            this.exception = exception;
        }

        /**
         * Get the Exception that may occur during asynchronous processing
         *
         * @return Exception
         */
        protected Exception getException() {
            return exception;
        }

        /**
         * Set completed to true. This method is called by the worker thread when processing has completed.
         */
        protected void setCompleted() {
            incomplete = false;
        }

        /**
         * Checks to see if the processing for the object is still in progress.
         *
         * @return boolean.
         */
        protected boolean isIncomplete() {
            return incomplete;
        }

        /**
         * Get the output stream that is used to store the object.
         * 
         * @returns OutputStream
         */
        public OutputStream getOutputStream() {
            return outputStream;
        }

        /**
         * Checks to see if this is the first time that work is to be done.
         *
         * @return boolean true if work has not begun otherwise false
         */
        protected boolean workToDo() {
            // Not synchronized here; the Ibm subclasses override it as synchronized so the
            // test-and-set is atomic between client and worker threads.
            if (workStarted)
                return false;
            workStarted = true;
            return true;
        }

        ////////////////////////////////////////////////////////////////////////
        //
        // Implement the WorkUnit interface and the PrivilegedAction interface.
        //
        ////////////////////////////////////////////////////////////////////////

        /**
         * Implements the InvocationHandler interface invoke method.
         * 
         * This method should be called to start work. The saved context class loader is swapped in around the work
         * and swapped back out afterwards.
         * 
         * @return Object
         */
        public final Object invoke(Object proxyClass, Method method, Object[] args) {
            if (Trc.isLoggable(512L))
                Trc.info(512L, CLASS, "The Worker-Thread is invoked");

            // First swap installs the client context loader captured in firstFragmentSent on this
            // worker thread; the matching swap in the finally block puts the worker's own loader
            // back even if doWork throws.
            AccessController.doPrivileged(this);

            try {
                doWork();
            } finally {
                AccessController.doPrivileged(this);
            }

            if (Trc.isLoggable(512L))
                Trc.info(512L, CLASS, "After the Worker-Thread is done with doWork");

            return null;
        }

        /**
         * 
         * Do the copying work, on the calling thread or on a worker thread.
         */
        protected abstract void doWork();

        ////////////////////////////////////////////////////////////////////////
        //
        // Saving, setting, and restoring the context class loader.
        //
        ////////////////////////////////////////////////////////////////////////

        /**
         * Get the saved context class loader
         * @return ClassLoader
         */
        private synchronized ClassLoader getSavedContext() {
            return savedContextClassLoader;
        }

        /**
         * Set the saved context class loader
         * @param classLoader the class loader to save
         */
        private synchronized void setSavedContext(ClassLoader classLoader) {
            savedContextClassLoader = classLoader;
        }

        /**
         * Implements the PrivilegedAction interface run method.
         * 
         * This will be called to save off the thread context class loader and supply the saved context class loader
         * which could be null.
         * 
         * The saved context class loader is saved when the firstFragmentSent method is called and then used on the
         * invoke executed by the worker thread.
         * 
         */
        public final Object run() {
            // run() swaps rather than sets: the saved loader becomes the thread's context loader
            // and the thread's current loader is saved in its place. Calling it twice therefore
            // restores the original loader, which is why invoke wraps doWork between two
            // doPrivileged(this) calls.
            Thread t = Thread.currentThread();
            ClassLoader classLoader = getSavedContext();
            setSavedContext(t.getContextClassLoader());
            t.setContextClassLoader(classLoader);
            return null;
        }

    }

    /**
     * the AbstractObjectCopier extends AbstractCopier and supports the copying of a normal Object instance.
     */
    private static abstract class AbstractObjectCopier extends AbstractCopier {

        /**
         * Construct a AbstractObjectCopier instance.
         */
        protected AbstractObjectCopier(LoaderRetriever loaderRetriever) {
            super(loaderRetriever);
        }


        /**
         * Copy the object from the input stream, then set completed to true.
         */
        protected void doWork() {
            if (workToDo()) {

                // The input stream is created from the output stream that the source object was
                // written into, so reading it yields an independent copy of the object.
                CDRReader cdrReader = (CDRReader) getInputStream();

                Streamable dstStreamable = getStreamable();

                // Marks the read as collocated before any value is read.
                cdrReader.setCollocated(true);

                try {

                    // With no Streamable source the whole value is read generically; a Streamable
                    // source supplies its own _read, and that same instance becomes the copy.
                    if (null == dstStreamable) {
                        // Copy any CORBA object and all Java-to-Java serializables
                        // (serializable and externalizable).
                        // The read_value method will handle CORBA objects and do the
                        // right thing.
                        Object obj = cdrReader.read_value();

                        setCopy(obj);

                    } else {
                        // Copy a value type.
                        dstStreamable._read(cdrReader);

                        setCopy(dstStreamable);
                    }

                } catch (Exception ex) {
                    setException(ex);
                }

                // Runs whether or not reading failed, so a waiting client is always released.
                setCompleted();
            }
        }

        abstract void init(ORB passedORB, ClassLoader classLoader, Object srcObject);

        /**
         * Return the source object to be copied as a Streamable.
         *
         * @return Streamable
         */
        protected Streamable getStreamable() {
            // A source that is not Streamable, such as a plain Serializable, is read generically.
            Object src = getCopyInternal();
            return src instanceof Streamable ? (Streamable) src : null;
        }

    }

    /**
     * The <code>PortableObjectCopier</code> copies through a plain ORB output stream without a worker thread.
     */
    private static final class PortableObjectCopier extends AbstractObjectCopier {

        PortableObjectCopier() {
            super(null);
        }

        /**
         * Initialize the object copier.
         * 
         * @param passedORB instance and this is used to crate an OutputStream.
         * @param classLoader the client application classLoader
         * @param srcObject the object instance to be copied.
         */
        final void init(ORB passedORB, ClassLoader classLoader, Object srcObject) {
            // Portable path: a plain ORB stream, configured only when it is a CDRWriter, using the
            // ORB's char and wchar encodings and partner version plus stream format version 2.
            OutputStream outputStream = (OutputStream) passedORB.create_output_stream();
            // The cast to com.ibm.rmi.corba.ORB is only made once the stream is a CDRWriter.
            if (outputStream instanceof CDRWriter) {
                ((CDRWriter) outputStream).setCodeSets(((com.ibm.rmi.corba.ORB) passedORB).getCharEncoding(),
                        ((com.ibm.rmi.corba.ORB) passedORB).getWCharEncoding());
                ((CDRWriter) outputStream).setPartnerVersion(((com.ibm.rmi.corba.ORB) passedORB).getPartnerVersion());

                ((CDRWriter) outputStream).setStreamFormatVersion((byte) 2);
            }

            // No thread pool is passed, so firstFragmentSent never starts a worker and all work
            // happens on the calling thread.
            init(classLoader, srcObject, outputStream, null); // no thread pool
        }

        /**
         * Asserts that the processing for the object is already done.
         */
        protected final void waitUntilComplete() {
            // Should be complete as no worker thread was started.
            assert false == super.isIncomplete();
        }

        /**
         * The ClassLoader needs to be set on the CDRReader.
         */
        protected final void doWork() {
            InputStream inputStream = getInputStream();
            // The client loader must be set on the reader before super.doWork reads any value so
            // classes resolve in it.
            if (inputStream instanceof CDRReader) {
                ((CDRReader) inputStream).setClassLoader(getClassLoader());
            }
            super.doWork();
        }
    }

    /**
     * The <code>IbmObjectCopier</code> copies through a colocated output stream and may use the ORB's colocated
     * thread pool; access to its state is synchronized.
     */
    private static final class IbmObjectCopier extends AbstractObjectCopier {
        /**
         * Construct a AbstractObjectCopier instance.
         */
        IbmObjectCopier(LoaderRetriever loaderRetriever) {
            super(loaderRetriever);
        }

        /**
         * Initialize the object copier.
         * 
         * @param passedORB instance and this is used to crate an OutputStream.
         * @param classLoader the client application classLoader
         * @param srcObject the object instance to be copied.
         */
        final synchronized void init(ORB passedORB, ClassLoader classLoader, Object srcObject) {

            // The copier itself is passed as the fragment observer, so writing the first fragment
            // triggers firstFragmentSent and may start the worker.
            init(classLoader, srcObject, ((com.ibm.rmi.corba.ORB) passedORB).create_colocated_outputstream(this, classLoader),
                    ((com.ibm.rmi.corba.ORB) passedORB).getColocatedThreadPool());

        }

        /**
         * Get the output stream that is used to store the object.
         * 
         * @returns OutputStream
         */
        public final synchronized OutputStream getOutputStream() {
            return super.getOutputStream();
        }

        /**
         * Get the copied object. Waits until completion if still in progress.
         * 
         * @returns Object
         * @throws Exception
         */
        public final synchronized Object getCopy() throws Exception {
            return super.getCopy();
        }

        /**
         * Set the copied object.
         *
         * @param copy Object
         */
        protected final synchronized void setCopy(Object copy) {
            super.setCopy(copy);
        }

        /**
         * Waits until the processing for the object is done.
         */
        protected final synchronized void waitUntilComplete() {
            // Loops rather than waiting once so spurious wakeups and interrupts cannot return
            // early; interrupts are ignored until the copy completes.
            while (super.isIncomplete()) {
                try {
                    // Wait releases this copier's monitor, letting the worker enter the
                    // synchronized setters and setCompleted.
                    wait();
                } catch (InterruptedException ie) {
                }
            }
        }

        /**
         * Get the client thread context class loader.
         *
         * @return ClassLoader
         */
        protected final synchronized ClassLoader getClassLoader() {
            return super.getClassLoader();
        }

        /**
         * Return the source object to be copied as a Streamable.
         *
         * @return Streamable
         */
        protected final synchronized Streamable getStreamable() {
            return super.getStreamable();
        }

        /**
         * Set the exception that may have occurred.
         *
         * @param exception to be returned after completion
         */
        protected final synchronized void setException(Exception exception) {
            super.setException(exception);
        }

        /**
         * Set completed to true. This method is called by the worker thread when processing has completed.
         */
        protected final synchronized void setCompleted() {
            super.setCompleted();
            // Notify the client thread, it may be waiting for completion.
            notify();
        }

        /**
         * Checks to see if this is the first time that work is to be done.
         *
         * @return boolean true if work has not begun otherwise false
         */
        protected final synchronized boolean workToDo() {
            return super.workToDo();
        }

        /**
         * Get the Exception that may occur during asynchronous processing
         *
         * @return Exception
         */
        protected final synchronized Exception getException() {
            return super.getException();
        }
    }

    /**
     * This is used to copy all array types.
     */
    private static abstract class AbstractArrayCopier extends AbstractCopier {
        // The holders for the array.
        private Object[] holders = null;
        private ORB orb = null;

        /**
         * Construct a AbstractArrayCopier instance.
         */
        protected AbstractArrayCopier(LoaderRetriever loaderRetriever) {
            super(loaderRetriever);
        }

        /**
         * 
         * Copy each element of the array from the input stream, then set completed to true.
         */
        protected void doWork() {
            if (workToDo()) {
                InputStream cdrInputStream = super.getInputStream();
                ClassLoader cl = getClassLoader();

                Object[] copy = getCopyArray();
                Object[] holders = getHolders();
                ORB orb = getOrb();

                // Set only when at least one String argument is seen, which decides whether the
                // second pass runs.
                boolean stringToRead = false;
                ((CDRReader) cdrInputStream).setCollocated(true);
                try {

                    // Do all non-java-serializable objects first.
                    for (int i = 0; i < copy.length; i++) {
                        Object currentArg = copy[i];

                        // Skip over all values of 'null'.
                        // System exceptions and remote objects are skipped as well.
                        if (currentArg == null || currentArg instanceof SystemException || currentArg instanceof Remote) {
                            continue;
                        }

                        // Defer copying Strings till later.
                        if (currentArg instanceof String) {
                            stringToRead = true;
                            continue;
                        }

                        // Corba objects are not copied.
                        if (currentArg instanceof org.omg.CORBA.Object) {
                            continue;
                        }

                        // Certain non-java-serializable objects are not copied.
                        // But we leave isLocal objects alone, just in case they're
                        // omg Serializable objects.
                        // If a class loader is set, we always copy the object
                        if (null == cl && doPassByReference(currentArg, orb)) {
                            continue;
                        }

                        Object newObject = null;

                        if (currentArg instanceof java.io.Serializable) {
                            // Copy all Java-to-Java serializables (serializable and
                            // externalizable).
                            newObject = cdrInputStream.read_value();
                        } else {
                            // All other types (e.g. value types) have a holder class
                            // instance.

                            if (null != holders && i < holders.length && null != holders[i]) {
                                // Preserve value of holder.
                                newObject = holders[i];
                            } else {
                                // If holder object is not given by stub, create a
                                // new instance of the argument's class.
                                Class xClass = currentArg.getClass();
                                // With a loader set, the class is looked up by name in that loader
                                // without initialization, so the new instance belongs to the
                                // target's loader rather than the source's.
                                if (null != cl) {
                                    xClass = Class.forName(xClass.getName(), false, cl);
                                }
                                // Requires the argument's class to have an accessible no-argument
                                // constructor; any failure here is captured by the catch block and
                                // rethrown from waitForCompletion.
                                newObject = xClass.newInstance();
                            }

                            // If holder.value is non-null, then copy holder
                            if (hasNonNullValue(currentArg)) {
                                // Non-Serializable arguments that reach this point must be
                                // Streamable, otherwise this cast throws and the exception is
                                // reported to the caller.
                                ((Streamable) newObject)._read(cdrInputStream);
                            }

                        }

                        copy[i] = newObject;

                    }// end for

                    // Read all Strings at the end.
                    if (stringToRead) {
                        // Second pass: copy[i] still holds the original String at these indexes,
                        // since the first pass skipped them, so each one is replaced by the next
                        // value read.
                        for (int i = 0; i < copy.length; i++) {
                            if (copy[i] instanceof String) {
                                copy[i] = cdrInputStream.read_value();
                            }
                        }
                    }
                } catch (Exception ex) {
                    setException(ex);
                }
                // Called even after an exception so waitUntilComplete never blocks forever in the
                // Ibm copiers.
                setCompleted();
            }
        }

        private final boolean hasNonNullValue(final Object holder) throws Exception {
            return null != AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    // Reflectively reads a public field named value; a holder class without one
                    // causes NoSuchFieldException, which propagates out of doWork's try block.
                    Field f = holder.getClass().getField("value");
                    return (f.get(holder));
                }
            });
        }

        private final boolean doPassByReference(Object arg, ORB orb) {
            return UtilDelegateImpl.doPassByReference(arg, orb);
        }

        /**
         * Initialize the array copier.
         * 
         * @param classLoader the client application classLoader
         * @param srcArray the object instance to be copied.
         * @param holders
         * @param outputStream used to store the copied object.
         * @param threadPool used when creating the colocated worker thread.
         */
        protected final void init(ORB passedORB, ClassLoader classLoader, Object srcArray, Object[] holders, OutputStream outputStream, ThreadPool threadPool) {

            // The source array is stored as the copy and later overwritten element by element, so
            // the caller's array is modified in place.
            init(classLoader, srcArray, outputStream, threadPool);
            this.orb = passedORB;
            this.holders = holders;

        }

        abstract void init(ORB passedORB, ClassLoader classLoader, Object[] srcArray, Object[] holders);

        protected ORB getOrb() {
            return orb;
        }

        /**
         * Return the object to copy as an array of Objects.
         *
         * @return Object[]
         */
        protected Object[] getCopyArray() {
            return (Object[]) super.getCopyInternal();
        }

        /**
         * Return the holders to assist in the copy of each object if needed.
         *
         * @return Object[]
         */
        protected Object[] getHolders() {
            return holders;
        }
    }

    private static final class PortableArrayCopier extends AbstractArrayCopier {

        PortableArrayCopier() {
            super(null);
        }

        /**
         * Initialize the array copier.
         * 
         * @param passedORB instance and this is used to crate an OutputStream.
         * @param classLoader the client application classLoader
         * @param srcArray the object instance to be copied.
         * @param holders
         */
        final void init(ORB passedORB, ClassLoader classLoader, Object[] srcArray, Object[] holders) {
            OutputStream outputStream = (OutputStream) passedORB.create_output_stream();
            if (outputStream instanceof CDRWriter) {
                ((CDRWriter) outputStream).setCodeSets(((com.ibm.rmi.corba.ORB) passedORB).getCharEncoding(),
                        ((com.ibm.rmi.corba.ORB) passedORB).getWCharEncoding());
                ((CDRWriter) outputStream).setPartnerVersion(((com.ibm.rmi.corba.ORB) passedORB).getPartnerVersion());

                ((CDRWriter) outputStream).setStreamFormatVersion((byte) 2);
            }

            init(passedORB, classLoader, srcArray, holders, outputStream, null);
        }

        /**
         * Asserts that the processing for the array is already done.
         */
        protected final void waitUntilComplete() {
            assert false == super.isIncomplete();
        }

        /**
         * The ClassLoader needs to be set on the CDRReader.
         */
        protected final void doWork() {
            InputStream inputStream = getInputStream();
            if (inputStream instanceof CDRReader) {
                ((CDRReader) inputStream).setClassLoader(getClassLoader());
            }
            super.doWork();

        }

    }

    private static final class IbmArrayCopier extends AbstractArrayCopier {

        /**
         * Construct a IbmArrayCopier instance.
         */
        IbmArrayCopier(LoaderRetriever loaderRetriever) {
            super(loaderRetriever);
        }

        /**
         * Initialize the array copier.
         * 
         * @param passedORB instance and this is used to crate an OutputStream.
         * @param classLoader the client application classLoader
         * @param srcArray the object instance to be copied.
         * @param holders
         */
        final synchronized void init(ORB passedORB, ClassLoader classLoader, Object[] srcArray, Object[] holders) {

            // As with the object copier, this registers the copier as observer of the colocated
            // stream and supplies the ORB's colocated thread pool.
            init(passedORB, classLoader, srcArray, holders, ((com.ibm.rmi.corba.ORB) passedORB).create_colocated_outputstream(this, classLoader),
                    ((com.ibm.rmi.corba.ORB) passedORB).getColocatedThreadPool());

        }

        /**
         * Get the copied object. Waits until completion if still in progress.
         * 
         * @returns Object
         * @throws Exception
         */
        public final synchronized Object getCopy() throws Exception {
            return super.getCopy();
        }

        /**
         * Return the object to copy as an array of Objects.
         *
         * @return Object[]
         */
        protected final synchronized Object[] getCopyArray() {
            return super.getCopyArray();
        }

        /**
         * Get the output stream that is used to store the object.
         * 
         * @returns OutputStream
         */
        public final synchronized OutputStream getOutputStream() {
            return super.getOutputStream();
        }

        /**
         * Waits until the processing for the array is done.
         */
        protected final synchronized void waitUntilComplete() {
            // Same wait loop as IbmObjectCopier: interrupts are swallowed and waiting resumes
            // until setCompleted runs.
            while (super.isIncomplete()) {
                try {
                    wait();
                } catch (InterruptedException ie) {
                }
            }
        }

        /**
         * Return the holders to assist in the copy of each object of the array if needed.
         *
         * @return Object[]
         */
        protected final synchronized Object[] getHolders() {
            return super.getHolders();
        }

        /**
         * Set completed to true. This method is called by the worker thread when processing has completed.
         */
        protected final synchronized void setCompleted() {
            super.setCompleted();
            // Notify the client thread, it may be waiting for completion.
            notify();
        }

        /**
         * Get the client thread context class loader.
         *
         * @return ClassLoader
         */
        protected final synchronized ClassLoader getClassLoader() {
            return super.getClassLoader();
        }

        /**
         * Set the exception that may have occured.
         *
         * @param exception to be returned after completion
         */
        protected final synchronized void setException(Exception exception) {
            super.setException(exception);
        }

        /**
         * Get the Exception that may occur during asynchronous processing
         *
         * @return Exception
         */
        protected final synchronized Exception getException() {
            return super.getException();
        }

        /**
         * Checks to see if this is the first time that work is to be done.
         *
         * @return boolean true if work has not begun otherwise false
         */
        protected final synchronized boolean workToDo() {
            return super.workToDo();
        }

        protected final synchronized ORB getOrb() {
            return super.getOrb();
        }

    }

}
