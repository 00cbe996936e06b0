package com.ibm.CORBA.iiop;

/**
 * Creates the Current that resolve_initial_references returns for its identifier.
 */
public interface CurrentCreator {
    /**
     * The result is what resolve_initial_references hands back for this identifier.
     */
    org.omg.CORBA.Current create_current();
}
