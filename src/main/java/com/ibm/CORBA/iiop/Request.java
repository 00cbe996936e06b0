package com.ibm.CORBA.iiop;

/**
 * A request as a server sees it.
 */
public interface Request {
    boolean isConnectionless();

    /**
     * The parsed key, whose getBytes() is the object id.
     */
    ObjectKey getObjectKeyObject();

    byte[] getAdapterId();

    ServiceContext getServiceContext(int id);

    String getOperation();

    int getRequestId();

    boolean isResponseExpected();
}
