package com.ibm.CORBA.transport;

import com.ibm.rmi.iiop.IIOPOutputStream;

import java.io.IOException;

/**
 * The transport under an ORB connection: writes messages and is closed.
 */
public interface TransportConnection {
    /**
     * Writes one whole GIOP message; failures surface as IOException.
     */
    void write(IIOPOutputStream message) throws IOException;

    void close();
}
