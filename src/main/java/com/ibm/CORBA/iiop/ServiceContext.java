package com.ibm.CORBA.iiop;

/**
 * A GIOP service context.
 */
public interface ServiceContext {
    int getId();

    /**
     * The context data, which ServiceContextList.write sends after its length.
     */
    byte[] getContextData();
}
