package com.ibm.rmi;

/**
 * A service context: its id and its data.
 */
public class ServiceContext implements com.ibm.CORBA.iiop.ServiceContext {
    private final int id;
    private final byte[] data;

    public ServiceContext(int id, byte[] data) {
        this.id = id;
        // The array is kept as given, not copied, so callers share it.
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public byte[] getContextData() {
        return data;
    }
}
