package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.omg.CORBA.INTERNAL;

/**
 * An IIOP 1.2 profile: host, port and object key.
 */
public class Profile {
    private final String host;
    private final int port;
    private final ObjectKey key;

    /**
     * The key may be null, as it is in the listener profile of TransportBase.
     */
    public Profile(String host, int port, ObjectKey key) {
        this.host = host;
        this.port = port;
        this.key = key;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public ObjectKey getObjectKeyObject() {
        return key;
    }

    /** An unknown host is an INTERNAL whose cause is the UnknownHostException. */
    public String getHostIPAddress() {
        try {
            // Resolves on every call; a textual IP address is parsed without a lookup.
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            throw (INTERNAL) new INTERNAL(host).initCause(e);
        }
    }
}
