package com.ibm.rmi.iiop;

import java.util.Properties;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Serves an ORB's initial references to other ORBs on a bootstrap port.
 */
public class BootstrapServer {
    public BootstrapServer(ORB orb, Properties props) {
        throw new NO_IMPLEMENT("bootstrap");
    }

    public BootstrapServer(ORB orb, int port, Properties props) {
        throw new NO_IMPLEMENT("bootstrap");
    }
}
