package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.rmi.iiop.ServerRequestReader;


/**
 * The operations every object has: _is_a, _non_existent and _interface, answered by the ORB.
 */
public abstract class SpecialMethod {
    public static final SpecialMethod ISA = new IsA();
    public static final SpecialMethod NONEXISTENT = new NonExistent();
    public static final SpecialMethod GETINTERFACE = new GetInterface();

    /** The special method of an operation name, or null. */
    public static SpecialMethod get(String operation) {
        // Names are matched exactly and case-sensitively; every other name, even one starting with
        // an underscore, gives null.
        return operation.equals("_is_a") ? ISA : operation.equals("_non_existent") ? NONEXISTENT
            : operation.equals("_interface") ? GETINTERFACE : null;
    }

    /** Answers a remote request for the servant. */
    public abstract ServerResponse invoke(Object servant, ServerRequestReader request);
}
