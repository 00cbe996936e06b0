package com.ibm.rmi;

import com.ibm.rmi.iiop.Connection;

/**
 * The client side of the GIOP layer.
 */
public interface ClientGIOP {
    /** The connection to the host and port of the reference's profile, opened when none is. */
    Connection getConnection(com.ibm.CORBA.iiop.IOR ior);
}
