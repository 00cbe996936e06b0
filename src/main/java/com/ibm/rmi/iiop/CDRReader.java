package com.ibm.rmi.iiop;

/**
 * A CDR decoder.
 */
public abstract class CDRReader extends com.ibm.CORBA.iiop.CDRInputStream {
    public abstract void setCodeBaseRefBytes(byte[] codeBase);

    /**
     * Setters only; the decoding comes from com.ibm.CORBA.iiop.CDRInputStream.
     */
    public abstract void setCollocated(boolean collocated);

    /** The loader that classes of values are resolved with. */
    public abstract void setClassLoader(ClassLoader loader);
}
