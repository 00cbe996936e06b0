package com.ibm.CORBA.iiop;

/**
 * Code sets a partner announces; this ORB uses fixed code sets and announces none.
 */
public interface CodeSetComponentInfo {
}
