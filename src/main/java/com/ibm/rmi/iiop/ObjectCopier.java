package com.ibm.rmi.iiop;

/**
 * Copies what is written into its output stream; getCopy gives the copy.
 */
public interface ObjectCopier {
    org.omg.CORBA_2_3.portable.OutputStream getOutputStream();

    void waitForCompletion() throws Exception;

    Object getCopy() throws Exception;
}
