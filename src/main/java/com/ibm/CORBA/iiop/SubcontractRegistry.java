package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;

import java.util.Hashtable;

/**
 * The ORB's server subcontracts by id; an object key names its subcontract by id.
 */
public class SubcontractRegistry {
    private final com.ibm.rmi.iiop.ORB orb;
    /**
     * Keys are boxed Integer subcontract ids, and Hashtable synchronizes each access.
     */
    private final Hashtable subcontracts = new Hashtable();

    public SubcontractRegistry(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    public ServerSubcontract getServerSubcontract(ObjectKey key) {
        // A foreign key has subcontract id -1, which finds nothing unless something is registered
        // under -1.
        return getServerSubcontract(key.getSubcontractId());
    }

    public ServerSubcontract getServerSubcontract(int id) {
        return (ServerSubcontract) subcontracts.get(id);
    }

    public void register(int id, ServerSubcontract subcontract) {
        // A later register for the same id replaces the earlier subcontract.
        subcontracts.put(id, subcontract);
    }

    /**
     * Creates the subcontract from its class name, through a constructor that takes the ORB.
     */
    public boolean registerServerSubcontract(String className, int id, int version) {
        try {
            // Loaded through this class's own loader and initialized before use.
            Class c = Class.forName(className, true, getClass().getClassLoader());
            register(id, (ServerSubcontract) c.getConstructor(com.ibm.rmi.iiop.ORB.class).newInstance(orb));
            return true;
        } catch (Exception e) {
            Trc.ffdc(e, getClass().getName(), "registerServerSubcontract");
            return false;
        }
    }
}
