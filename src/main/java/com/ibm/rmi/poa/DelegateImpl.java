/*
 * Answers a servant's questions about its ORB, POA, object id and reference. It looks the servant
 * up with POAImpl.find, and a servant found in no POA counts as non-existent.
 */
package com.ibm.rmi.poa;

import java.util.Arrays;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.UserException;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/** A POA servant's delegate, for the POA where the servant is active. */
public class DelegateImpl implements org.omg.PortableServer.portable.Delegate {
    private final com.ibm.rmi.iiop.ORB orb;

    public DelegateImpl(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    public org.omg.CORBA.ORB orb(Servant self) {
        return orb;
    }

    /** An inactive servant is activated in the root POA. */
    public org.omg.CORBA.Object this_object(Servant self) {
        try {
            // servant_to_reference's checked UserException comes back as OBJ_ADAPTER, completed
            // NO.
            return (non_existent(self) ? default_POA(self) : poa(self)).servant_to_reference(self);
        } catch (UserException e) {
            throw new OBJ_ADAPTER(e.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
    }

    public POA poa(Servant self) {
        POAImpl poa = POAImpl.find(orb, self);
        if (poa == null) {
            throw new OBJ_ADAPTER("inactive servant", 0, CompletionStatus.COMPLETED_NO);
        }
        return poa;
    }

    public byte[] object_id(Servant self) {
        // poa throws OBJ_ADAPTER for an inactive servant first; otherwise the POA's ids map, keyed
        // by servant, gives the id.
        return (byte[]) ((POAImpl) poa(self)).ids.get(self);
    }

    public POA default_POA(Servant self) {
        return POAImpl.root(orb);
    }

    public boolean non_existent(Servant self) {
        return POAImpl.find(orb, self) == null;
    }

    public org.omg.CORBA.Object get_interface_def(Servant self) {
        return null;
    }

    public boolean is_a(Servant self, String repId) {
        // True only for an exact match among the servant's own repository ids, listed with a null
        // POA and object id.
        return Arrays.asList(self._all_interfaces(null, null)).contains(repId);
    }
}
