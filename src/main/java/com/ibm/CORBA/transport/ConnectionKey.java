package com.ibm.CORBA.transport;

/**
 * The key of a connection: the host and port at its other end.
 */
public final class ConnectionKey {
    private final String host;
    private final int port;

    public ConnectionKey(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public boolean equals(Object o) {
        // Equal only when port and host both match; hosts are compared as exact strings, so a host
        // name and its address are different keys.
        return o instanceof ConnectionKey && ((ConnectionKey) o).port == port && ((ConnectionKey) o).host.equals(host);
    }

    public int hashCode() {
        return host.hashCode() * 31 + port;
    }

    public String toString() {
        return host + ":" + port;
    }
}
