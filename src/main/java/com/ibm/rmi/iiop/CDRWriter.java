/*
 * Declares the code set, partner version and stream format setters that CDROutputStream
 * implements.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.PartnerVersion;

/**
 * A CDR encoder.
 */
public abstract class CDRWriter extends com.ibm.CORBA.iiop.CDROutputStream {
    public abstract void setCodeSets(int charCodeSet, int wcharCodeSet);

    public abstract void setPartnerVersion(PartnerVersion version);

    public abstract void setStreamFormatVersion(byte version);
}
