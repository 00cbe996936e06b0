package com.ibm.CORBA.iiop;

/**
 * An interoperable object reference.
 */
public interface IOR {
    /**
     * The repository id of the object's type.
     */
    String getTypeId();

    com.ibm.rmi.Profile getProfile();

    /** "IOR:" and the hex digits of the reference's encapsulation. */
    String stringify();

    /** True for the reference of a bootstrap server. */
    boolean isBootstrap();
}
