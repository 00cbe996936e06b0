/*
 * Writes one value of each kind to a CDR output stream and reads them back in the same order. The
 * kinds covered are primitives, narrow and wide chars and strings, values, object references, and
 * an Any holding a system exception. It then checks that a stringified reference survives a round
 * trip and that a hand-built buffer, read with the other byte-order flag, decodes correctly.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import com.ibm.rmi.corba.RemoteCallTest;
import com.ibm.rmi.util.Utility;

import example.Greeting;

import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;

/** The CDR streams: each kind written and read back, in both byte orders. */
public class CDRTest {
    @Test
    public void roundTrip() {
        ORB orb = (ORB) RemoteCallTest.init();
        Greeting.Greeter servant = new Greeting.Greeter();
        orb.connect(servant);
        CDROutputStream out = (CDROutputStream) orb.create_output_stream();
        out.write_octet((byte) 1);
        out.write_long(-2);
        out.write_double(3.5);
        out.write_wchar('\u20ac');
        out.write_string("caf\u00e9");
        out.write_wstring("\u20ac uro");
        out.write_value(new java.util.Date(42));
        out.write_value(null);
        out.write_Object(servant);
        out.write_Object(null);
        Any any = orb.create_any();
        BAD_PARAM bp = new BAD_PARAM("x", 5, CompletionStatus.COMPLETED_MAYBE);
        // The Any is filled by writing the exception into its own output stream and reading it
        // back under the TypeCode from typeSystemException, so it holds the marshalled exception,
        // not a Java object.
        any.type(Utility.typeSystemException(bp));
        org.omg.CORBA.portable.OutputStream os = any.create_output_stream();
        Utility.writeSystemException(bp, os);
        any.read_value(os.create_input_stream(), any.type());
        out.write_any(any);

        org.omg.CORBA_2_3.portable.InputStream in = (org.omg.CORBA_2_3.portable.InputStream) out.create_input_stream();
        assertEquals(1, in.read_octet());
        assertEquals(-2, in.read_long());
        assertEquals(3.5, in.read_double(), 0);
        assertEquals('\u20ac', in.read_wchar());
        assertEquals("caf\u00e9", in.read_string());
        assertEquals("\u20ac uro", in.read_wstring());
        assertEquals(new java.util.Date(42), in.read_value());
        assertNull(in.read_value());
        // The servant is connected to this same ORB, so reading its reference back yields the
        // servant object itself, hence the identity check.
        assertTrue(in.read_Object() == servant);
        assertNull(in.read_Object());
        Any back = in.read_any();
        assertTrue(back.equal(any));
        SystemException e = Utility.readSystemException(back.create_input_stream());
        assertTrue(e instanceof BAD_PARAM && e.minor == 5 && e.completed == CompletionStatus.COMPLETED_MAYBE);

        String ior = orb.object_to_string(servant);
        assertEquals(ior, orb.object_to_string(orb.string_to_object(ior)));

        // The string's length of 3 counts the trailing zero byte; the stream is built with false
        // as its byte-order flag, unlike the streams above.
        byte[] little = {0, 0, 0, 0, 3, 0, 0, 0, 'h', 'i', 0};
        CDRInputStream le = new CDRInputStream(orb, little, little.length, false);
        assertEquals(0, le.read_ulong());
        assertEquals("hi", le.read_string());
        orb.destroy();
    }
}
