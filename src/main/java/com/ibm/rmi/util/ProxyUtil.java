package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.UtilDelegateImpl;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.ObjectCopier;
import com.ibm.rmi.iiop.ObjectCopierFactory;

import java.io.Serializable;
import java.rmi.Remote;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Pass-by-value copies for colocated calls between class loaders: the sources are written into a
 * copier's stream in exactly the order its doWork reads them back, with classes from loader.
 */
public final class ProxyUtil {
    /**
     * Handed to every copier this class creates.
     */
    private static final LoaderRetriever RETRIEVER = ProxyUtil.class::getClassLoader;

    private ProxyUtil() {
    }

    /** References are not copied; a holder is read into a new holder of loader's class. */
    public static Object copyObject(Object obj, ORB orb, ClassLoader loader, Class type) throws Exception {
        // Remote objects and CORBA references are shared with the copy, not copied.
        if (obj == null || obj instanceof Remote || obj instanceof org.omg.CORBA.Object) {
            return obj;
        }
        ObjectCopier copier;
        if (obj instanceof Serializable) {
            copier = ObjectCopierFactory.create(orb, loader, RETRIEVER);
            copier.getOutputStream().write_value((Serializable) obj);
        } else if (obj instanceof Streamable) {
            // Without a loader the holder's own class is used. forName with false does not run the
            // class's static initializer yet.
            Class c = loader == null ? obj.getClass() : Class.forName(obj.getClass().getName(), false, loader);
            copier = ObjectCopierFactory.create(orb, loader, RETRIEVER, c.getDeclaredConstructor().newInstance());
            ((Streamable) obj)._write(copier.getOutputStream());
        } else {
            // getCopy reports that it cannot be copied
            copier = ObjectCopierFactory.create(orb, loader, RETRIEVER, obj);
        }
        return copy(copier);
    }

    /** Copies of the arguments, made in src itself: nulls, system exceptions and references stay as they are. */
    public static Object[] copyObjects(Object[] src, ORB orb, ClassLoader loader, Class[] types, Object[] holders)
        throws Exception {
        if (src == null) {
            return null;
        }
        ObjectCopier copier = ObjectCopierFactory.create(orb, loader, RETRIEVER, src, holders);
        OutputStream out = copier.getOutputStream();
        try {
            for (Object arg : src) {
                // The copier's reads must skip exactly the arguments skipped here, or every later
                // value is read into the wrong slot.
                if (arg == null || arg instanceof SystemException || arg instanceof Remote || arg instanceof String
                    || arg instanceof org.omg.CORBA.Object || (loader == null && UtilDelegateImpl.doPassByReference(arg, orb))) {
                    continue;
                }
                if (arg instanceof Serializable) {
                    out.write_value((Serializable) arg);
                } else if (arg instanceof Streamable && arg.getClass().getField("value").get(arg) != null) {
                    ((Streamable) arg)._write(out);
                }
            }
            // Strings are written after all other values, in a second pass, as doWork reads them.
            for (Object arg : src) {
                if (arg instanceof String) {
                    out.write_value((String) arg);
                }
            }
        } finally {
            // Closed even when a write fails.
            out.close();
        }
        return (Object[]) copier.getCopy();
    }

    private static Object copy(ObjectCopier copier) throws Exception {
        // The stream is closed before the copy is taken.
        copier.getOutputStream().close();
        return copier.getCopy();
    }
}
