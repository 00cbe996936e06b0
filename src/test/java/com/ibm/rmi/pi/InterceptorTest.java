/*
 * Registers one Probe as both server and client request interceptor on two ORBs, through the
 * ORBInitializerClass property, and checks the exact sequence of points each call passes through.
 * Every point appends to the static log, which taken reads and clears after each call. The static
 * forward, pic and slot let the test and servant b reach what the interceptor set up. Calls are
 * checked remote, colocated, forwarded, with exceptions, and through a child POA with a
 * user-assigned id.
 */
package com.ibm.rmi.pi;

import static org.junit.Assert.*;

import com.ibm.rmi.corba.RemoteCallTest;
import com.ibm.rmi.iiop.IIOPReader;
import com.ibm.rmi.poa.POATest;

import example.Greeting;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.*;
import org.omg.PortableServer.IdAssignmentPolicy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.POA;

/** Request interceptors, registered by an ORBInitializer, see remote and colocated calls. */
public class InterceptorTest {
    /**
     * Shared by both ORBs and by every thread that serves calls; StringBuffer keeps the appends
     * synchronized.
     */
    static final StringBuffer log = new StringBuffer();
    /**
     * When set, the next receive_request clears it and forwards only that one call there; the
     * retry then runs normally.
     */
    static org.omg.CORBA.Object forward;
    static Current pic;
    static int slot;

    /** Logs each point: state, operation, object_id, target_is_a, sending_exception ("-": refused); receive_request
     * also the object id and target_is_a of an id the target lacks. Client points: send, reply, the id of an
     * exception received, other and the reply status. */
    public static class Probe extends LocalObject implements ORBInitializer, ServerRequestInterceptor,
        ClientRequestInterceptor {
        public void pre_init(ORBInitInfo info) {
            // Wrapped in ask, so a refused registration becomes a token instead of an exception
            // and initialisation continues.
            ask(() -> {
                info.add_server_request_interceptor(this);
                info.add_client_request_interceptor(this);
                return null;
            });
        }

        public void post_init(ORBInitInfo info) {
            // Both ORBs run this same Probe code, so the static slot ends up with the id from
            // whichever ORB initialised last.
            slot = info.allocate_slot_id();
            pic = (Current) ask(() -> info.resolve_initial_references("PICurrent"));
            ask(() -> { info.register_initial_reference("Probe", this); return null; });
        }

        /**
         * Turns the outcome of one call into a log token: true becomes y, BAD_INV_ORDER becomes -,
         * any other system exception becomes its simple class name, and any other value stays
         * itself, so false prints as false. Checked exceptions fail the test.
         */
        static Object ask(Callable c) {
            try {
                Object v = c.call();
                return Boolean.TRUE.equals(v) ? "y" : v;
            } catch (BAD_INV_ORDER e) {
                return "-";
            } catch (SystemException e) {
                return e.getClass().getSimpleName();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Logs the state and operation, then three tokens: whether the object id is non-empty
         * while the adapter id is null, target_is_a for Greeting.ID, and the sending exception's
         * type name. In 8:greet,---y all three are refused, and the y comes from the context check
         * that follows.
         */
        void see(int state, ServerRequestInfo ri) {
            ri.request_id();
            log.append(" " + state + ":" + ri.operation() + ","
                + ask(() -> ri.object_id().length > 0 && ri.adapter_id() == null)
                + ask(() -> ri.target_is_a(Greeting.ID)) + ask(() -> ri.sending_exception().type().name()));
        }

        public void receive_request_service_contexts(ServerRequestInfo ri) {
            see(8, ri); // and the context that send_request added
            // send_request stored the low byte of its request id in context 78, so y here means
            // the context arrived with this request.
            log.append(ask(() -> ri.get_request_service_context(78).context_data[0] == (byte) ri.request_id()));
        }

        public void receive_request(ServerRequestInfo ri) throws ForwardRequest {
            see(9, ri);
            // Logs the object id as text and then target_is_a for an interface the greeter lacks;
            // in 9:greet,yy-0false the 0 is the object id of servant a and false is that answer.
            log.append(new String(ri.object_id()) + ask(() -> ri.target_is_a("IDL:x/Nope:1.0")));
            // Objects exported with connect log nothing here, as the expected traces show; only
            // the POA-activated servant adds its adapter details.
            if (ri.adapter_name() != null) { // what the POA tells
                log.append(" " + String.join("/", ri.adapter_name()) + "," + ri.server_id() + "," + ri.orb_id() + ","
                    + ((IdAssignmentPolicy) ri.get_server_policy(19)).value().value() + ask(() -> ri.get_server_policy(1)));
            }
            // The operation name and a space go into the slot, so servant b, reading the slot
            // through PICurrent, returns greet Bo for the name Bo.
            Any a = (Any) ask(() -> ri.get_slot(slot));
            a.insert_string(ri.operation() + " ");
            ask(() -> { ri.set_slot(slot, a); return null; });
            if (forward != null) {
                org.omg.CORBA.Object to = forward;
                forward = null;
                throw new ForwardRequest(to);
            }
        }

        public void send_reply(ServerRequestInfo ri) {
            see(10, ri);
            // Context 77 holding the single byte 7 travels back in the reply, where the test reads
            // it from the reply message's service contexts.
            ri.add_reply_service_context(new ServiceContext(77, new byte[] {7}), true);
        }

        public void send_exception(ServerRequestInfo ri) {
            see(11, ri);
        }

        public void send_other(ServerRequestInfo ri) {
            see(12, ri);
        }

        public void send_request(ClientRequestInfo ri) {
            // The low byte of the request id goes into context 78, so the server side can match it
            // against its own request id.
            ri.add_request_service_context(new ServiceContext(78, new byte[] {(byte) ri.request_id()}), false);
            log.append(" send:" + ri.operation());
        }

        public void send_poll(ClientRequestInfo ri) {
        }

        public void receive_reply(ClientRequestInfo ri) {
            log.append(" reply");
        }

        public void receive_exception(ClientRequestInfo ri) {
            log.append(" " + ri.received_exception_id());
        }

        public void receive_other(ClientRequestInfo ri) {
            // The digit after other is the reply status, as in other3 in the forward trace.
            log.append(" other" + ri.reply_status());
        }

        public String name() {
            return "";
        }

        public void destroy() {
        }
    }

    /**
     * Returns everything logged since the last call and empties the log, so each assertion sees
     * exactly one call's points.
     */
    static String taken() {
        String s = log.toString();
        log.setLength(0);
        return s;
    }

    @Test(timeout = 20000)
    public void requestPoints() throws Exception {
        // Naming the initializer class inside the property key registers it; both ORBs get one.
        String probe = "org.omg.PortableInterceptor.ORBInitializerClass." + Probe.class.getName();
        ORB client = RemoteCallTest.init(probe, "");
        ORB server = RemoteCallTest.init(probe, "");
        assertTrue(server.resolve_initial_references("Probe") instanceof Probe);
        Greeting.Greeter a = new Greeting.Greeter();
        // b's greet reads the slot that receive_request filled, which shows that PICurrent carries
        // the value into the servant's call.
        Greeting.Greeter b = new Greeting.Greeter() {
            public String greet(String name) {
                return ((Any) Probe.ask(() -> pic.get_slot(slot))).extract_string() + name;
            }
        };
        server.connect(a);
        server.connect(b);
        Greeting.Stub stub = new Greeting.Stub(client.string_to_object(server.object_to_string(a)));

        OutputStream out = stub._request("greet", true);
        out.write_string("Ann");
        InputStream in = stub._invoke(out);
        assertEquals("Hello, Ann!", in.read_string());
        assertEquals(7, ((IIOPReader) in).getMessage().getServiceContexts().get(77).getContextData()[0]);
        // got is the common start of a call: send on the client, then points 8 and 9 on the
        // server. reply adds object id 0, state 10 and the client's reply. fwd has the first
        // attempt end at state 12 with other3, then repeats got with object id 1.
        String got = " send:greet 8:greet,---y 9:greet,yy-", reply = got + "0false 10:greet,y-- reply",
            fwd = got + "0false 12:greet,y-- other3" + got + "1false 10:greet,y-- reply"; // the retry sees B
        assertEquals(reply, taken());

        RemoteCallTest.exceptions(stub);
        // On the server the user exception shows as UNKNOWN in the sending_exception token, while
        // the client still receives its real repository id.
        assertEquals(got + "0false 11:greet,y-UNKNOWN " + Greeting.EmptyName.ID + " send:shout 8:shout,---y"
            + " 9:shout,yy-0false 11:shout,y-BAD_OPERATION IDL:omg.org/CORBA/BAD_OPERATION:1.0", taken());

        forward = b;
        assertEquals("greet Bo", stub.greet("Bo"));
        assertEquals(fwd, taken());

        // A stub built on the servant itself makes colocated calls, which must log the same points
        // as remote ones, forwarding included.
        Greeting.Stub local = new Greeting.Stub(a);
        assertEquals("Hello, Cy!", local.greet("Cy"));
        assertEquals(reply, taken());
        forward = b;
        assertEquals("greet Di", local.greet("Di"));
        assertEquals(fwd, taken());

        POA root = (POA) server.resolve_initial_references("RootPOA");
        // The child POA takes user-assigned ids, so the servant is activated under the id c.
        POA child = root.create_POA("child", root.the_POAManager(),
            new Policy[] {root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID)});
        root.the_POAManager().activate();
        POATest.GreeterPOA c = new POATest.GreeterPOA();
        child.activate_object_with_id("c".getBytes(), c);
        stub = new Greeting.Stub(client.string_to_object(server.object_to_string(child.servant_to_reference(c))));
        assertEquals("Hi, Ed", stub.greet("Ed"));
        com.ibm.rmi.corba.ORB orb = (com.ibm.rmi.corba.ORB) server;
        // The first token is false because this request has an adapter id; then come object id c,
        // the POA path, the server id, the ORB id, the id assignment policy value 0 and INV_POLICY
        // from asking for policy type 1.
        assertEquals(" send:greet 8:greet,---y 9:greet,falsey-cfalse RootPOA/child," + orb.getServerId() + ","
            + orb.getORBId() + ",0INV_POLICY 10:greet,false-- reply", taken());
        client.destroy();
        server.destroy();
    }
}
