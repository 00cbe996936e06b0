/*
 * Implements the CORBA dynamic invocation interface: a request is built from a target, an
 * operation name, an argument list, a result value and a declared exception list, then sent
 * through the target's ClientDelegate. send writes the in and inout arguments, then reads the
 * return value and the out and inout arguments back into the same Any objects. It routes an
 * exception reply into the request's Environment instead of throwing it. Deferred sends run invoke
 * on an ORB worker thread and are observed through the stored future. The nested classes supply
 * the NVList, NamedValue, Environment and ExceptionList types these requests need, each backed by
 * an ArrayList.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/** DII requests and the lists and values they use; no contexts. */
public class RequestImpl extends Request {
    private final org.omg.CORBA.Object target;
    private final String operation;
    private final NVListImpl args;
    private final NamedValue result;
    private final ExceptionList exceptions;
    private final Environment env = new EnvironmentImpl();
    /**
     * Set only by send_deferred, and poll_response and get_response dereference it, so those two
     * must follow a send_deferred call.
     */
    private CompletableFuture deferred;

    public RequestImpl(org.omg.CORBA.Object target, String operation, NVList args, NamedValue result,
                       ExceptionList exceptions) {
        this.target = target;
        this.operation = operation;
        // The cast requires an NVListImpl, because send reads its items list directly and deferred
        // sends use its orb; userException likewise casts exceptions to ExceptionListImpl.
        this.args = (NVListImpl) args;
        this.result = result;
        this.exceptions = exceptions;
    }

    public org.omg.CORBA.Object target() {
        return target;
    }

    public String operation() {
        return operation;
    }

    public NVList arguments() {
        return args;
    }

    public NamedValue result() {
        return result;
    }

    public Environment env() {
        return env;
    }

    public ExceptionList exceptions() {
        return exceptions;
    }

    public Any add_in_arg() {
        // Each add_* method appends a NamedValue whose Any comes from the list's ORB, with an
        // empty name for unnamed ones, and returns that Any for the caller to fill; arguments are
        // marshaled in the order they were added.
        return args.add(ARG_IN.value).value();
    }

    public Any add_named_in_arg(String name) {
        return args.add_item(name, ARG_IN.value).value();
    }

    public Any add_inout_arg() {
        return args.add(ARG_INOUT.value).value();
    }

    public Any add_named_inout_arg(String name) {
        return args.add_item(name, ARG_INOUT.value).value();
    }

    public Any add_out_arg() {
        return args.add(ARG_OUT.value).value();
    }

    public Any add_named_out_arg(String name) {
        return args.add_item(name, ARG_OUT.value).value();
    }

    public void set_return_type(TypeCode tc) {
        // Sets the type on the result's own Any so that send can read the reply's return value
        // with it.
        result.value().type(tc);
    }

    public Any return_value() {
        return result.value();
    }

    public void invoke() {
        send(true);
    }

    public void send_oneway() {
        send(false);
    }

    /** An exception reply goes into env(). */
    private void send(boolean responseExpected) {
        // The target must be an ObjectImpl whose delegate is a ClientDelegate; otherwise the cast
        // fails before anything is sent.
        ClientDelegate d = (ClientDelegate) ((ObjectImpl) target)._get_delegate();
        // Each pass marshals the whole request afresh, so a RemarshalException from a forwarded
        // target simply repeats createRequest and all the argument writes.
        for (;;) {
            try {
                OutputStream out = (OutputStream) d.createRequest(target, operation, responseExpected, this);
                for (NamedValue nv : args.items) {
                    // Arguments not flagged out, that is in and inout, are written; out arguments
                    // have no value to send.
                    if (nv.flags() != ARG_OUT.value) {
                        nv.value().write_value(out);
                    }
                }
                InputStream in = d.invoke(target, out);
                // Values are read only when invoke returns a reply stream: the return value first,
                // then each out and inout argument in list order, matching the reply's layout.
                if (in != null) {
                    result.value().read_value(in, result.value().type());
                    for (NamedValue nv : args.items) {
                        if (nv.flags() != ARG_IN.value) {
                            nv.value().read_value(in, nv.value().type());
                        }
                    }
                }
            } catch (RemarshalException e) {
                continue; // forwarded
            } catch (ApplicationException e) {
                // A user exception reply becomes an UnknownUserException or UNKNOWN and lands in
                // env; nothing is thrown, so the caller must check env().exception().
                env.exception(userException(e));
            } catch (SystemException e) {
                // System exceptions from marshaling or from the reply are likewise stored, not
                // thrown; other runtime exceptions still propagate to the caller.
                env.exception(e);
            }
            return;
        }
    }

    private Exception userException(ApplicationException e) {
        try {
            // Declared exceptions are checked in list order and the first whose repository id
            // equals the reply's id is used; for example, a match on the second declared TypeCode
            // reads the exception body with that TypeCode into a new Any.
            for (TypeCode tc : ((ExceptionListImpl) exceptions).items) {
                if (tc.id().equals(e.getId())) {
                    Any any = args.orb.create_any();
                    any.read_value(e.getInputStream(), tc);
                    return new UnknownUserException(any);
                }
            }
        } catch (BadKind never) {
        }
        // Reached when no declared id matches, or when a listed TypeCode has no id and id() throws
        // BadKind, which ends the search; the UNKNOWN carries the reply's repository id as its
        // message.
        return new UNKNOWN(e.getId());
    }

    public Context ctx() {
        throw new NO_IMPLEMENT("Context");
    }

    public void ctx(Context c) {
        throw new NO_IMPLEMENT("Context");
    }

    public ContextList contexts() {
        throw new NO_IMPLEMENT("Context");
    }

    /** Runs invoke() on an ORB worker thread. */
    public void send_deferred() {
        // The executor hands each task to the ORB thread pool's startWorkerThread; because send
        // stores ApplicationException and SystemException in env, those do not fail the future.
        deferred = CompletableFuture.runAsync(this::invoke, r -> args.orb.getThreadPool().startWorkerThread(r::run));
    }

    public boolean poll_response() {
        return deferred.isDone();
    }

    public void get_response() {
        // Blocks until the worker's invoke finishes; a runtime exception escaping invoke comes
        // back wrapped in a CompletionException.
        deferred.join();
    }

    /**
     * Shared index helper for both lists: it gets or removes the entry at index, and turns an
     * out-of-range index, negative or past the end, into the CORBA Bounds exception.
     */
    private static <T> T at(List<T> list, int index, boolean remove) throws Bounds {
        try {
            return remove ? list.remove(index) : list.get(index);
        } catch (IndexOutOfBoundsException e) {
            throw new Bounds();
        }
    }

    public static class NVListImpl extends NVList {
        private final ORB orb;
        /**
         * Read directly by RequestImpl.send; the order of entries is the order in which arguments
         * are marshaled and read back.
         */
        private final List<NamedValue> items = new ArrayList<>();

        public NVListImpl(ORB orb) {
            this.orb = orb;
        }

        public int count() {
            return items.size();
        }

        public NamedValue add(int flags) {
            return add_item("", flags);
        }

        public NamedValue add_item(String name, int flags) {
            return add_value(name, orb.create_any(), flags);
        }

        public NamedValue add_value(String name, Any value, int flags) {
            NamedValue nv = new NamedValueImpl(name, value, flags);
            items.add(nv);
            return nv;
        }

        public NamedValue item(int index) throws Bounds {
            return at(items, index, false);
        }

        public void remove(int index) throws Bounds {
            at(items, index, true);
        }
    }

    public static class NamedValueImpl extends NamedValue {
        private final String name;
        private final Any value;
        private final int flags;

        public NamedValueImpl(String name, Any value, int flags) {
            this.name = name;
            this.value = value;
            this.flags = flags;
        }

        public String name() {
            return name;
        }

        public Any value() {
            return value;
        }

        public int flags() {
            return flags;
        }
    }

    public static class EnvironmentImpl extends Environment {
        /**
         * Holds the latest exception stored by send; it stays until clear() is called or a later
         * failure replaces it.
         */
        private Exception exception;

        public Exception exception() {
            return exception;
        }

        public void exception(Exception e) {
            exception = e;
        }

        public void clear() {
            exception = null;
        }
    }

    public static class ExceptionListImpl extends ExceptionList {
        /**
         * Scanned in order by userException to match a reply's repository id.
         */
        private final List<TypeCode> items = new ArrayList<>();

        public int count() {
            return items.size();
        }

        public void add(TypeCode tc) {
            items.add(tc);
        }

        public TypeCode item(int index) throws Bounds {
            return at(items, index, false);
        }

        public void remove(int index) throws Bounds {
            at(items, index, true);
        }
    }
}
