/*
 * Holds a message's service contexts in insertion order and encodes them as a count, followed by
 * each context's id, data length and data bytes. Every method locks the list object.
 */
package com.ibm.CORBA.iiop;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The service contexts of one message.
 */
public class ServiceContextList {
    private final List list = new ArrayList();

    /** Adds sc; with replace false, a context with the same id already here refuses it (false). */
    public synchronized boolean add(ServiceContext sc, boolean replace) {
        ServiceContext old = get(sc.getId());
        if (old != null) {
            if (!replace) {
                return false;
            }
            // The old entry is removed rather than overwritten, so a replacement moves to the end
            // of the write order.
            list.remove(old);
        }
        return list.add(sc);
    }

    public synchronized ServiceContext get(int id) {
        for (int i = 0; i < list.size(); i++) {
            if (((ServiceContext) list.get(i)).getId() == id) {
                return (ServiceContext) list.get(i);
            }
        }
        return null;
    }

    public synchronized void write(OutputStream out) {
        out.write_ulong(list.size());
        for (int i = 0; i < list.size(); i++) {
            ServiceContext sc = (ServiceContext) list.get(i);
            out.write_ulong(sc.getId());
            out.write_ulong(sc.getContextData().length);
            out.write_octet_array(sc.getContextData(), 0, sc.getContextData().length);
        }
    }

    public synchronized void read(InputStream in) {
        // Appends without add's id check, so ids repeated on the wire are all kept and get finds
        // the first of them.
        for (int n = in.read_ulong(); n > 0; n--) {
            int id = in.read_ulong();
            byte[] data = new byte[in.read_ulong()];
            in.read_octet_array(data, 0, data.length);
            list.add(new com.ibm.rmi.ServiceContext(id, data));
        }
    }
}
