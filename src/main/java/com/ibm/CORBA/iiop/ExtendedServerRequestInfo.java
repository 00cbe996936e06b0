package com.ibm.CORBA.iiop;

/**
 * The ORB's additions to the portable interceptors' ServerRequestInfo.
 */
public interface ExtendedServerRequestInfo {
    /**
     * The object adapter's name, as an array of name parts.
     */
    String[] adapter_name();

    String orb_id();

    String server_id();

    org.omg.CORBA.SystemException getSystemException();
}
