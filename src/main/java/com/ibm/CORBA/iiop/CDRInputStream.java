package com.ibm.CORBA.iiop;

/**
 * Public type of the ORB's CDR input streams.
 */
public abstract class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream {
}
