/*
 * Holds an object reference as a type id plus at most one IIOP profile. It reads and writes the
 * reference in CDR and converts it to and from the "IOR:" hex string form. Reading keeps only the
 * first IIOP profile and skips all other profiles. Writing emits either no profile or exactly one,
 * with version 1.2 and no tagged components. Equality and hashing compare the stringified forms.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.TAG_INTERNET_IOP;

/**
 * An object reference: a type id and at most one IIOP 1.2 profile. Without a profile it is headless,
 * or the null reference when the type id is empty too.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR {
    private final ORB orb;
    private final String typeId;
    private final Profile profile;

    public IOR(ORB orb, String typeId, String host, int port, ObjectKey key) {
        this(orb, typeId, new Profile(host, port, key));
    }

    public IOR(ORB orb, String typeId, Profile profile) {
        this.orb = orb;
        this.typeId = typeId;
        this.profile = profile;
    }

    /** Reads the reference from a CDR stream; of its profiles only the first IIOP one is kept. */
    public IOR(ORB orb, CDRInputStream in) {
        this.orb = orb;
        typeId = in.read_string();
        Profile p = null;
        // Each profile is a tag and an encapsulation. Reading every encapsulation leaves the
        // stream at the next profile, even when this profile is skipped.
        for (int n = in.read_ulong(); n > 0; n--) {
            int tag = in.read_ulong();
            CDRInputStream enc = in.readEncapsulation();
            if (tag == TAG_INTERNET_IOP.value && p == null) {
                // The minor version is read only when the major version is 1; for any other major
                // version p stays null.
                int minor = enc.read_octet() == 1 ? enc.read_octet() : -1;
                String host = enc.read_string();
                // Masks the signed short to its unsigned value, so a wire value of 0xFFFF becomes
                // port 65535 instead of -1.
                int port = enc.read_ushort() & 0xffff;
                byte[] key = new byte[enc.read_ulong()];
                enc.read_octet_array(key, 0, key.length);
                p = minor < 0 ? null : new Profile(host, port, new ObjectKey(key));
            }
        }
        profile = p;
    }

    /** Parses "IOR:" and the hex digits of an encapsulation. */
    public static IOR parse(ORB orb, String s) {
        if (!s.startsWith("IOR:")) {
            throw new BAD_PARAM("not an IOR string: " + s, 0x4F4D0009, CompletionStatus.COMPLETED_NO);
        }
        // Two hex digits per byte after the four-character prefix: a 20-character string gives 8
        // bytes.
        byte[] b = new byte[s.length() / 2 - 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(4 + 2 * i, 6 + 2 * i), 16);
        }
        CDRInputStream in = new CDRInputStream((com.ibm.rmi.iiop.ORB) orb, b, b.length);
        // The first byte of the stringified encapsulation is its byte-order flag.
        in.setLittleEndian(in.read_boolean());
        return new IOR(orb, in);
    }

    public void write(OutputStream out) {
        out.write_string(typeId);
        out.write_ulong(profile == null ? 0 : 1);
        if (profile != null) {
            CDROutputStream enc = new CDROutputStream((com.ibm.rmi.iiop.ORB) orb);
            enc.putEndian();
            enc.write_octet((byte) 1);
            enc.write_octet((byte) 2);
            enc.write_string(profile.getHost());
            // Port 65535 is written as the same two bytes that the reader masks back to 65535.
            enc.write_ushort((short) profile.getPort());
            byte[] key = profile.getObjectKeyObject().getKey();
            enc.write_ulong(key.length);
            enc.write_octet_array(key, 0, key.length);
            enc.write_ulong(0); // no tagged components
            out.write_ulong(TAG_INTERNET_IOP.value);
            enc.writeEncapsulation(out);
        }
    }

    public String stringify() {
        CDROutputStream out = new CDROutputStream((com.ibm.rmi.iiop.ORB) orb);
        out.putEndian();
        write(out);
        StringBuilder b = new StringBuilder("IOR:");
        for (byte x : out.toByteArray()) {
            // Each byte becomes two lowercase hex digits, high nibble first: 0xA5 gives "a5".
            b.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        }
        return b.toString();
    }

    public String getTypeId() {
        return typeId;
    }

    public Profile getProfile() {
        return profile;
    }

    public boolean isHeadless() {
        return profile == null;
    }

    public boolean isNull() {
        return profile == null && typeId.length() == 0;
    }

    public boolean isBootstrap() {
        return profile != null && profile.getObjectKeyObject().getSubcontractId() == ObjectKey.BOOTSTRAP;
    }

    public boolean equals(Object o) {
        // References with the same type id and profile are equal whatever ORB they belong to.
        return o instanceof IOR && stringify().equals(((IOR) o).stringify());
    }

    public int hashCode() {
        return stringify().hashCode();
    }

    public String toString() {
        return typeId + (profile == null ? "" : " @" + profile.getHost() + ":" + profile.getPort());
    }
}
