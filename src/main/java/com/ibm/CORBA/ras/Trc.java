/*
 * Formats trace records as one line each: the kind, then class and method, then each argument,
 * separated by spaces. The level mask is read once when the class loads, and isLoggable tests a
 * level against it. The begin, complete, info, warn and fail helpers all build their line through
 * out, and clz, str, hex and stackTrace turn values into strings for those arguments.
 */
package com.ibm.CORBA.ras;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * ORB trace. The system property com.ibm.CORBA.TraceLevel is a mask of the levels traced (16, 512,
 * 1024; 0 is off); lines go to System.err. An ffdc line is written whatever the level.
 */
public final class Trc {
    /**
     * Long.getLong falls back to 0, tracing nothing, when the property is missing or not a valid
     * long. Later changes to the property are not seen.
     */
    private static final long LEVEL = Long.getLong("com.ibm.CORBA.TraceLevel", 0L);

    private Trc() {
    }

    public static boolean isLoggable(long level) {
        // Tests whether any bit of level is set in the mask. With the property at 528 (512 plus
        // 16), isLoggable(16) is true and isLoggable(1024) is false.
        return (LEVEL & level) != 0;
    }

    public static String clz(Object o) {
        return o == null ? null : o.getClass().getName();
    }

    public static String str(int i) {
        return String.valueOf(i);
    }

    public static String hex(int i) {
        // Has no 0x prefix, and negative values show in two's complement: hex(255) is ff and
        // hex(-1) is ffffffff.
        return Integer.toHexString(i);
    }

    public static String stackTrace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    public static void ffdc(Throwable t, String cls, String method) {
        // The throwable appears through its toString, not its stack trace; stackTrace gives the
        // full trace as a string.
        out("FFDC", cls, method, t);
    }

    public static void begin(long level, String cls, String method) {
        out("begin", cls, method);
    }

    public static void begin1(long level, Object a, String cls, String method) {
        out("begin", cls, method, a);
    }

    public static void begin1(long level, Object a, Object b, String cls, String method) {
        out("begin", cls, method, a, b);
    }

    public static void begin2(long level, Object a, Object b, String cls, String method) {
        out("begin", cls, method, a, b);
    }

    public static void beginN(long level, Object a, Object b, Object c, String cls, String method) {
        out("begin", cls, method, a, b, c);
    }

    public static void complete(long level, String cls, String method) {
        out("complete", cls, method);
    }

    public static void complete(long level, Object a, String cls, String method) {
        out("complete", cls, method, a);
    }

    public static void complete(long level, Object a, Object b, Object c, String cls, String method) {
        out("complete", cls, method, a, b, c);
    }

    public static void info(long level, String cls, String method) {
        out("info", cls, method);
    }

    public static void info(long level, Object a, String cls, String method) {
        out("info", cls, method, a);
    }

    public static void info(long level, Object a, Object b, String cls, String method) {
        out("info", cls, method, a, b);
    }

    public static void info(long level, Object a, Object b, Object c, Object d, Object e, Object f,
                            String cls, String method) {
        out("info", cls, method, a, b, c, d, e, f);
    }

    public static void info(long level, Object a, Object b, Object c, Object d, Object e, Object f,
                            Object g, Object h, Object i, Object j, String cls, String method) {
        out("info", cls, method, a, b, c, d, e, f, g, h, i, j);
    }

    public static void warn(Object a, String cls, String method) {
        out("warn", cls, method, a);
    }

    public static void warn(Object a, Object b, String cls, String method) {
        out("warn", cls, method, a, b);
    }

    public static void fail(Object a, String cls, String method) {
        out("fail", cls, method, a);
    }

    public static void fail(Object a, Object b, Object c, String cls, String method) {
        out("fail", cls, method, a, b, c);
    }

    private static void out(String kind, String cls, String method, Object... parts) {
        StringBuilder b = new StringBuilder(kind).append(' ').append(cls).append('.').append(method);
        for (Object p : parts) {
            // Object arrays are expanded one level with Arrays.toString, and other values,
            // including null and primitive arrays, use string conversion. So out("info", "A", "m",
            // new Object[]{1, 2}, null) prints info A.m [1, 2] null.
            b.append(' ').append(p instanceof Object[] ? Arrays.toString((Object[]) p) : p);
        }
        System.err.println(b);
    }
}
