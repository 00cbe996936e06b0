/*
 * Decodes CDR-encoded data from a byte array up to count bytes, keeping a read index that every
 * read advances. A multi-byte read first pads the index to the value's size and checks that enough
 * bytes remain. It then assembles the value in the stream's current byte order, which an
 * encapsulation can reset from its leading octet. Strings decode with the chosen char code set and
 * wide strings as UTF-16. Object references, TypeCodes, Anys and values are built by handing this
 * stream to the IOR class, to TypeCodeImpl, to the ORB's Any, and to either a registered value
 * factory or Java deserialization.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.corba.TypeCodeImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.ValueFactory;

/**
 * CDR decoding of a buffer in either byte order. Alignment is relative to the start of the buffer.
 */
public class CDRInputStream extends CDRReader {
    protected final ORB orb;
    protected byte[] buf;
    protected int count;
    protected int index;
    /**
     * Starts from the constructor's bigEndian flag; setLittleEndian and readEncapsulation change
     * it between reads.
     */
    private boolean littleEndian;
    /**
     * The code set for read_string, mapped to a Java charset by CDROutputStream.charset.
     */
    private final int charSet;
    /**
     * Null means read_value uses ObjectInputStream's default class resolution.
     */
    private ClassLoader loader;

    public CDRInputStream(ORB orb, byte[] buf, int count) {
        this(orb, buf, count, true);
    }

    public CDRInputStream(ORB orb, byte[] buf, int count, int charCodeSet, int wcharCodeSet) {
        this(orb, buf, count, true, charCodeSet, wcharCodeSet);
    }

    public CDRInputStream(ORB orb, byte[] buf, int count, boolean bigEndian) {
        this(orb, buf, count, bigEndian, CDROutputStream.ISO_8859_1, CDROutputStream.UTF_16);
    }

    /** wchar is always UTF-16. */
    public CDRInputStream(ORB orb, byte[] buf, int count, boolean bigEndian, int charCodeSet, int wcharCodeSet) {
        this.orb = orb;
        this.buf = buf;
        this.count = count;
        littleEndian = !bigEndian;
        charSet = charCodeSet;
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    public void setLittleEndian(boolean littleEndian) {
        this.littleEndian = littleEndian;
    }

    /** This reader resolves the classes of values with its class loader and needs no codebase. */
    public void setCodeBaseRefBytes(byte[] codeBase) {
        throw new UnsupportedOperationException("no codebase");
    }

    /** References read from a colocated stream resolve to local servants like any other. */
    public void setCollocated(boolean collocated) {
    }

    public void setClassLoader(ClassLoader loader) {
        this.loader = loader;
    }

    /** Reads an encapsulation; the new stream has consumed its byte-order octet. */
    public CDRInputStream readEncapsulation() {
        int n = read_ulong();
        need(n);
        // The encapsulation is copied into its own buffer so that its alignment restarts at zero,
        // as CDR requires for encapsulated data; the wchar code set argument has no effect because
        // wide data is always UTF-16.
        CDRInputStream in = new CDRInputStream(orb, Arrays.copyOfRange(buf, index, index + n), n, true, charSet, 0);
        index += n;
        // The first octet gives the byte order: nonzero means little-endian and zero means
        // big-endian.
        in.littleEndian = in.read_boolean();
        return in;
    }

    /** Makes sure n more bytes can be read. */
    protected void need(int n) {
        // Reads are bounded by count, not by buf.length, so bytes past count in a larger buffer
        // are never read.
        if (index + n > count) {
            throw new MARSHAL("read past the end of the stream", 0x4F4D0000, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    protected void align(int n) {
        // Rounds index up to a multiple of n, which must be a power of two; for example, index 5
        // with n 4 adds (-5 & 3) = 3, giving 8, while an index that is already aligned adds 0.
        index += -index & (n - 1);
    }

    private long get(int n) {
        align(n);
        need(n);
        long v = 0;
        for (int i = 0; i < n; i++) {
            // Builds the value most significant byte first, taking bytes from the end for
            // little-endian; bytes 01 02 give 0x0102 big-endian and 0x0201 little-endian.
            v = v << 8 | (buf[index + (littleEndian ? n - 1 - i : i)] & 0xff);
        }
        index += n;
        return v;
    }

    public byte read_octet() {
        need(1);
        return buf[index++];
    }

    public boolean read_boolean() {
        return read_octet() != 0;
    }

    public char read_char() {
        return (char) (read_octet() & 0xff);
    }

    public char read_wchar() {
        // A wchar arrives as a one-octet byte count followed by that many UTF-16 bytes, of which
        // only the first char is kept.
        int n = read_octet();
        need(n);
        String s = new String(buf, index, n, StandardCharsets.UTF_16);
        index += n;
        return s.charAt(0);
    }

    /**
     * Signed and unsigned reads share get; unsigned values keep their bit pattern in Java's signed
     * types.
     */
    public short read_short() {
        return (short) get(2);
    }

    public short read_ushort() {
        return (short) get(2);
    }

    public int read_long() {
        return (int) get(4);
    }

    public int read_ulong() {
        return (int) get(4);
    }

    public long read_longlong() {
        return get(8);
    }

    public long read_ulonglong() {
        return get(8);
    }

    public float read_float() {
        return Float.intBitsToFloat((int) get(4));
    }

    public double read_double() {
        return Double.longBitsToDouble(get(8));
    }

    public String read_string() {
        int n = read_ulong();
        need(n);
        // The length counts the terminating NUL, which is dropped: "hi" arrives as 3 then h, i,
        // NUL and decodes 2 bytes, while a length of 0 yields an empty string instead of a
        // negative length.
        String s = new String(buf, index, Math.max(n - 1, 0), CDROutputStream.charset(charSet));
        index += n;
        return s;
    }

    public String read_wstring() {
        int n = read_ulong();
        need(n);
        // Unlike a string, a wstring's length covers only content bytes with no terminator,
        // decoded as UTF-16.
        String s = new String(buf, index, n, StandardCharsets.UTF_16);
        index += n;
        return s;
    }

    public void read_octet_array(byte[] v, int off, int len) {
        need(len);
        // Octet arrays are copied in one block after a single bounds check; the other array reads
        // loop over the element read, so each element is aligned and checked separately.
        System.arraycopy(buf, index, v, off, len);
        index += len;
    }

    public void read_boolean_array(boolean[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            v[i] = read_boolean();
        }
    }

    public void read_char_array(char[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            v[i] = read_char();
        }
    }

    public void read_wchar_array(char[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            v[i] = read_wchar();
        }
    }

    public void read_short_array(short[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            v[i] = read_short();
        }
    }

    public void read_ushort_array(short[] v, int off, int len) {
        read_short_array(v, off, len);
    }

    public void read_long_array(int[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            v[i] = read_long();
        }
    }

    public void read_ulong_array(int[] v, int off, int len) {
        read_long_array(v, off, len);
    }

    public void read_longlong_array(long[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            v[i] = read_longlong();
        }
    }

    public void read_ulonglong_array(long[] v, int off, int len) {
        read_longlong_array(v, off, len);
    }

    public void read_float_array(float[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            v[i] = read_float();
        }
    }

    public void read_double_array(double[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            v[i] = read_double();
        }
    }

    public org.omg.CORBA.Object read_Object() {
        // The IOR is parsed from this stream, and the ORB turns it into an object reference.
        return orb.toObject(new com.ibm.rmi.IOR(orb, this));
    }

    public TypeCode read_TypeCode() {
        return TypeCodeImpl.read(this);
    }

    public Any read_any() {
        Any any = orb.create_any();
        // The TypeCode comes before the value, and the Any decodes the value from this stream with
        // it.
        any.read_value(this, read_TypeCode());
        return any;
    }

    /**
     * Reads what CDROutputStream.write_value wrote. A StreamableValue is made by the value factory
     * registered for its id; other classes come from the class loader set on this stream.
     */
    public Serializable read_value() {
        int tag = read_long();
        // A tag of 0 is a null value; any other tag except VALUE_TAG is rejected.
        if (tag == 0) {
            return null;
        }
        if (tag != CDROutputStream.VALUE_TAG) {
            throw new MARSHAL("value tag 0x" + Integer.toHexString(tag), 0, CompletionStatus.COMPLETED_MAYBE);
        }
        String id = read_string();
        // Ids without the RMI: prefix need a value factory registered on the ORB, and that factory
        // reads the rest of the value.
        if (!id.startsWith("RMI:")) {
            ValueFactory factory = orb.lookup_value_factory(id);
            if (factory == null) {
                throw new MARSHAL("no value factory for " + id, 0x4F4D0001, CompletionStatus.COMPLETED_MAYBE);
            }
            return factory.read_value(this);
        }
        // RMI values carry a length-prefixed block of Java serialization bytes, which are
        // deserialized from a copy.
        byte[] b = new byte[read_ulong()];
        read_octet_array(b, 0, b.length);
        try (ObjectInputStream o = new ObjectInputStream(new ByteArrayInputStream(b)) {
                protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // With a loader set, classes are looked up there without being initialized;
                    // otherwise ObjectInputStream resolves them its default way.
                    return loader == null ? super.resolveClass(desc) : Class.forName(desc.getName(), false, loader);
                }
            }) {
            return (Serializable) o.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // I/O and class lookup failures become MARSHAL, with the original exception as the
            // cause.
            throw (MARSHAL) new MARSHAL(e.toString(), 0, CompletionStatus.COMPLETED_MAYBE).initCause(e);
        }
    }
}
