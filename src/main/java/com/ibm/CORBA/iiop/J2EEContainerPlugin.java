package com.ibm.CORBA.iiop;

/**
 * Hook through which a container hosting the ORB refuses shutdown or destroy with NO_PERMISSION.
 */
public interface J2EEContainerPlugin {
    /**
     * Throws NO_PERMISSION to refuse. Returning normally lets the shutdown go ahead.
     */
    void checkShutdown();

    void checkDestroy();
}
