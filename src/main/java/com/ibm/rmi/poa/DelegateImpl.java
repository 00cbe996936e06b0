package com.ibm.rmi.poa;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.PortableServer.Servant;

/**
 * The delegate of a POA servant.
 */
public class DelegateImpl implements org.omg.PortableServer.portable.Delegate {
    public DelegateImpl(com.ibm.rmi.iiop.ORB orb) {
    }

    public org.omg.CORBA.ORB orb(Servant self) {
        throw new NO_IMPLEMENT("POA");
    }

    public org.omg.CORBA.Object this_object(Servant self) {
        throw new NO_IMPLEMENT("POA");
    }

    public org.omg.PortableServer.POA poa(Servant self) {
        throw new NO_IMPLEMENT("POA");
    }

    public byte[] object_id(Servant self) {
        throw new NO_IMPLEMENT("POA");
    }

    public org.omg.PortableServer.POA default_POA(Servant self) {
        throw new NO_IMPLEMENT("POA");
    }

    public boolean non_existent(Servant self) {
        throw new NO_IMPLEMENT("POA");
    }

    public org.omg.CORBA.Object get_interface_def(Servant self) {
        throw new NO_IMPLEMENT("POA");
    }

    public boolean is_a(Servant self, String repId) {
        throw new NO_IMPLEMENT("POA");
    }
}
