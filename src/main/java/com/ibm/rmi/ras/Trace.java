package com.ibm.rmi.ras;

/**
 * The communication trace: one line naming each message, then its bytes in hex on System.err.
 */
public final class Trace {
    /** Set by com.ibm.CORBA.CommTraceSplit: the bytes are split into lines of 16. */
    public static boolean split;

    private Trace() {
    }

    public static synchronized void dump(String header, byte[] bytes) {
        StringBuilder b = new StringBuilder(header);
        for (int i = 0; i < bytes.length; i++) {
            // Without split only i == 0 starts a line, so all bytes follow one "0000:". With
            // split, i = 16 starts "0010:". An empty array prints the header alone.
            if (i % 16 == 0 && (split || i == 0)) {
                b.append(System.lineSeparator()).append(String.format("%04x:", i));
            }
            b.append(String.format(" %02x", bytes[i]));
        }
        System.err.println(b);
    }
}
