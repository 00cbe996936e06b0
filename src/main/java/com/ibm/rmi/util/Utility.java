/*
 * Writes a CORBA system exception as repository id, minor code and completion status, reads them
 * back in the same order, and builds a matching exception type code.
 */
package com.ibm.rmi.util;

import com.ibm.rmi.corba.TypeCodeImpl;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Marshalling of system exceptions: repository id, minor code, completion status.
 */
public final class Utility {
    private Utility() {
    }

    /** "IDL:omg.org/CORBA/NAME:1.0" for org.omg.CORBA.NAME. */
    public static String repositoryId(SystemException se) {
        // substring(8) drops "org.omg.", so org.omg.CORBA.TRANSIENT gives
        // "IDL:omg.org/CORBA/TRANSIENT:1.0".
        return "IDL:omg.org/" + se.getClass().getName().substring(8).replace('.', '/') + ":1.0";
    }

    public static TypeCode typeSystemException(SystemException se) {
        // The members are listed in the order of CompletionStatus values 0, 1 and 2, which
        // write_ulong of value() relies on.
        TypeCode completion = new TypeCodeImpl(TCKind.tk_enum, "IDL:omg.org/CORBA/CompletionStatus:1.0",
            "CompletionStatus", new String[] {"COMPLETED_YES", "COMPLETED_NO", "COMPLETED_MAYBE"}, null, null, 0);
        return new TypeCodeImpl(TCKind.tk_except, repositoryId(se), se.getClass().getSimpleName(),
            new String[] {"minor", "completed"}, new TypeCode[] {new TypeCodeImpl(TCKind.tk_ulong), completion}, null, 0);
    }

    public static void writeSystemException(SystemException se, OutputStream out) {
        out.write_string(repositoryId(se));
        out.write_ulong(se.minor);
        out.write_ulong(se.completed.value());
    }

    /** An exception class that is not found gives UNKNOWN with the same minor code and status. */
    public static SystemException readSystemException(InputStream in) {
        String id = in.read_string();
        int minor = in.read_ulong();
        CompletionStatus completed = CompletionStatus.from_int(in.read_ulong());
        try {
            // substring(12) drops "IDL:omg.org/" and cutting at the last colon drops ":1.0", so
            // "IDL:omg.org/CORBA/TRANSIENT:1.0" loads org.omg.CORBA.TRANSIENT with an empty
            // message.
            return (SystemException) Class.forName("org.omg." + id.substring(12, id.lastIndexOf(':')).replace('/', '.')).getConstructor(String.class, int.class, CompletionStatus.class)
                .newInstance("", minor, completed);
        } catch (Exception e) {
            // Any failure, including an id too short or shaped otherwise for the substring, ends
            // here with the id as the message.
            return new UNKNOWN(id, minor, completed);
        }
    }
}
