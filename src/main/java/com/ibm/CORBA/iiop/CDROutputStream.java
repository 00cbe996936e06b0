package com.ibm.CORBA.iiop;

/**
 * Public type of the ORB's CDR output streams.
 */
public abstract class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream {
    /** Writes the byte-order octet that starts an encapsulation. */
    public abstract void putEndian();

    /**
     * Take the bytes before releaseBuffer, which leaves the stream empty.
     */
    public abstract byte[] toByteArray();

    /** Drops the buffer; the stream is empty afterwards. */
    public abstract void releaseBuffer();
}
