package com.ibm.CORBA.iiop;

/**
 * Pass-by-value rules of colocated calls.
 */
public class UtilDelegateImpl {
    /**
     * True for the immutable values of java.lang (boxed primitives), which colocated calls may
     * share instead of copying.
     */
    public static boolean doPassByReference(Object arg, org.omg.CORBA.ORB orb) {
        // Limited to java.lang, so mutable Number subclasses such as AtomicInteger are still
        // copied.
        return arg instanceof Boolean || arg instanceof Character
            || (arg instanceof Number && arg.getClass().getName().startsWith("java.lang."));
    }
}
