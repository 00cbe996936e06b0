/*
 * Uses the dynamic invocation interface against a remote greeter: a synchronous invoke, a deferred
 * send collected with get_response, a user exception known only by its TypeCode, and an unknown
 * operation. Results and exceptions are read from the Request's return value and environment, not
 * thrown.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import example.Greeting;

import org.junit.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.UnknownUserException;

/** A client with no stub calls a remote greeting object by name. */
public class DIITest {
    @Test
    public void dynamicCalls() throws Exception {
        org.omg.CORBA.ORB server = RemoteCallTest.init();
        org.omg.CORBA.ORB client = RemoteCallTest.init();
        Greeting.Greeter servant = new Greeting.Greeter();
        server.connect(servant);
        org.omg.CORBA.Object ref = client.string_to_object(server.object_to_string(servant));

        Request r = ref._request("greet");
        r.add_in_arg().insert_string("Ann");
        r.set_return_type(client.get_primitive_tc(TCKind.tk_string));
        r.invoke();
        assertNull(r.env().exception());
        assertEquals("Hello, Ann!", r.return_value().extract_string());

        r = ref._request("greet");
        r.add_in_arg().insert_string("Bo");
        r.set_return_type(client.get_primitive_tc(TCKind.tk_string));
        // send_deferred returns at once, so the first poll_response may give either answer; once
        // get_response has blocked for the reply, poll_response must report true.
        r.send_deferred();
        r.poll_response();
        r.get_response();
        assertTrue(r.poll_response());
        assertEquals("Hello, Bo!", r.return_value().extract_string());

        r = ref._request("greet");
        r.add_in_arg().insert_string("");
        // With no stub the user exception has no Java type, so it arrives as UnknownUserException
        // holding an Any whose TypeCode id is compared.
        r.exceptions().add(client.create_exception_tc(Greeting.EmptyName.ID, "EmptyName", new StructMember[0]));
        r.invoke();
        assertEquals(Greeting.EmptyName.ID, ((UnknownUserException) r.env().exception()).except.type().id());

        r = ref._request("shout");
        r.invoke();
        assertTrue(r.env().exception() instanceof BAD_OPERATION);
        client.destroy();
        server.destroy();
    }
}
