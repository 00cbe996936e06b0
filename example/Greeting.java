/*
 * Serves one greeting object over an ORB, or calls it from a client through a hand-written stub.
 * In server mode main connects a Greeter, writes its stringified reference to a file and blocks in
 * orb.run. In client mode main reads that file, wraps the reference in a Stub and calls greet once
 * per remaining argument. Greeter decodes each remote call in _invoke, and Stub encodes the same
 * wire form or calls a colocated servant directly.
 */
package example;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.ServantObject;

/**
 * Serves a greeting object, or calls it: "server IORFILE" or "client IORFILE NAME...".
 */
public class Greeting {
    public static final String ID = "IDL:example/Greeter:1.0";

    public interface Operations {
        String greet(String name) throws EmptyName;
    }

    /** Raised for an empty name. */
    public static class EmptyName extends UserException {
        public static final String ID = "IDL:example/EmptyName:1.0";

        public EmptyName() {
            super(ID);
        }
    }

    /** The servant. */
    public static class Greeter extends ObjectImpl implements InvokeHandler, Operations {
        public String[] _ids() {
            return new String[] {ID};
        }

        public String greet(String name) throws EmptyName {
            if (name.isEmpty()) {
                throw new EmptyName();
            }
            return "Hello, " + name + "!";
        }

        /**
         * Decodes the single string argument, runs greet and returns the reply stream. An
         * EmptyName becomes an exception reply that carries only the repository id, which is the
         * marshalled form of a user exception with no fields and what the stub's
         * ApplicationException check reads back.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            if (!op.equals("greet")) {
                throw new BAD_OPERATION(op);
            }
            OutputStream out;
            try {
                String answer = greet(in.read_string());
                out = rh.createReply();
                out.write_string(answer);
            } catch (EmptyName e) {
                out = rh.createExceptionReply();
                out.write_string(EmptyName.ID);
            }
            return out;
        }
    }

    /** The client's stub: a colocated servant is called directly, any other over GIOP. */
    public static class Stub extends ObjectImpl implements Operations {
        public Stub(org.omg.CORBA.Object ref) {
            _set_delegate(((ObjectImpl) ref)._get_delegate());
        }

        public String[] _ids() {
            return new String[] {ID};
        }

        /**
         * Loops until one attempt completes: a colocated servant that _servant_preinvoke does not
         * hand out, or a remote call ending in RemarshalException, starts the attempt over.
         */
        public String greet(String name) throws EmptyName {
            for (;;) {
                if (_is_local()) {
                    ServantObject so = _servant_preinvoke("greet", Operations.class);
                    if (so == null) {
                        continue;
                    }
                    try {
                        return ((Operations) so.servant).greet(name);
                    } finally {
                        // Runs even when greet throws, so each servant handed out by preinvoke is
                        // paired with one postinvoke.
                        _servant_postinvoke(so);
                    }
                }
                InputStream in = null;
                try {
                    OutputStream out = _request("greet", true);
                    out.write_string(name);
                    in = _invoke(out);
                    return in.read_string();
                } catch (RemarshalException e) {
                    // forwarded: call again
                } catch (ApplicationException e) {
                    // The id read from the exception reply picks the exception: EmptyName's id is
                    // rethrown as EmptyName, and any other user exception as UNKNOWN carrying its
                    // id.
                    if (e.getId().equals(EmptyName.ID)) {
                        throw new EmptyName();
                    }
                    throw new org.omg.CORBA.UNKNOWN(e.getId());
                } finally {
                    _releaseReply(in);
                }
            }
        }
    }

    public static ORB init(String[] args) {
        Properties props = new Properties();
        // Names the implementation class that ORB.init instantiates instead of the default one.
        props.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        return ORB.init(args, props);
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("server")) {
            ORB orb = init(args);
            Greeter greeter = new Greeter();
            orb.connect(greeter);
            // The reference is written in the platform charset; the client reads it back the same
            // way and trims trailing whitespace before string_to_object.
            Files.write(Paths.get(args[1]), orb.object_to_string(greeter).getBytes());
            System.out.println("Serving; the IOR is in " + args[1]);
            orb.run();
        } else if (args.length >= 3 && args[0].equals("client")) {
            ORB orb = init(args);
            Stub stub = new Stub(orb.string_to_object(new String(Files.readAllBytes(Paths.get(args[1]))).trim()));
            // Each name after the file is a separate call. With the arguments client ior.txt Ann
            // "" the output is Hello, Ann! and then EmptyName raised for "". A system exception on
            // one call is printed and the remaining names still run.
            for (int i = 2; i < args.length; i++) {
                try {
                    System.out.println(stub.greet(args[i]));
                } catch (EmptyName e) {
                    System.out.println("EmptyName raised for \"" + args[i] + "\"");
                } catch (SystemException e) {
                    System.out.println(e);
                }
            }
            orb.destroy();
        } else {
            System.out.println("usage: server IORFILE | client IORFILE NAME...");
        }
    }
}
