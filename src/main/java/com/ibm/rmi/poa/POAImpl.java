package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.POA;

/**
 * A portable object adapter.
 */
public class POAImpl extends LocalObject implements ServerSubcontract {
    public POAImpl(com.ibm.rmi.iiop.ORB orb) {
    }

    public static POA getPOA(com.ibm.rmi.corba.ORB orb, byte[] adapterId) {
        throw new NO_IMPLEMENT("POA");
    }

    public String server_id() {
        throw new NO_IMPLEMENT("POA");
    }

    public String orb_id() {
        throw new NO_IMPLEMENT("POA");
    }

    public String[] adapter_name() {
        throw new NO_IMPLEMENT("POA");
    }

    public Policy getPolicy(int type) {
        throw new NO_IMPLEMENT("POA");
    }

    public Object getServant(ObjectKey key) {
        return null;
    }

    public ServerResponse dispatch(ServerRequest request) {
        throw new NO_IMPLEMENT("POA");
    }

    public IOR locate(ObjectKey key) {
        throw new NO_IMPLEMENT("POA");
    }

    public boolean isServantSupported() {
        return false;
    }
}
