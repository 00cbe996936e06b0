/*
 * Encodes CDR values big-endian into buf, which reserve grows on demand, with count marking the
 * end of what has been written. Every fixed-size primitive goes through put, which pads with zero
 * bytes to a multiple of the value's size, counted from the start of buf, and then writes the
 * value most significant byte first. Octets and octet arrays are written without alignment.
 * Strings, values, anys and object references are built from these primitives. toByteArray,
 * writeEncapsulation and create_input_stream each take only the first count bytes.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.rmi.corba.TypeCodeImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.StreamableValue;

/**
 * CDR encoding, big-endian, into a growing buffer. Alignment is relative to the start of the
 * buffer. char is ISO 8859-1 (or UTF-8 when set), wchar UTF-16.
 */
public class CDROutputStream extends CDRWriter {
    public static final int ISO_8859_1 = 0x00010001, UTF_8 = 0x05010001, UTF_16 = 0x00010109;

    /**
     * The long that starts every non-null value in write_value; a null value writes 0 instead.
     */
    static final int VALUE_TAG = 0x7fffff02;

    protected final ORB orb;
    protected byte[] buf;
    /**
     * Number of bytes written so far, which is also the next write position in buf and the offset
     * that align pads from.
     */
    protected int count;
    protected int charSet = ISO_8859_1;

    public CDROutputStream(ORB orb) {
        this.orb = orb;
        // With no ORB the first buffer has 256 bytes; reserve grows it in either case.
        buf = new byte[orb == null ? 256 : orb.getBufferSize()];
    }

    /** Every stream is written in the GIOP 1.2 encoding, whatever version is asked for. */
    public CDROutputStream(ORB orb, byte major, byte minor) {
        this(orb);
    }

    public CDROutputStream(ORB orb, int charCodeSet, int wcharCodeSet) {
        this(orb);
        setCodeSets(charCodeSet, wcharCodeSet);
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    /** wchar is always UTF-16. */
    public void setCodeSets(int charCodeSet, int wcharCodeSet) {
        // charCodeSet is stored without any check, so an id other than UTF_8 encodes strings as
        // ISO 8859-1 through charset; wcharCodeSet is dropped.
        charSet = charCodeSet;
    }

    /** The encoding does not depend on the partner's version. */
    public void setPartnerVersion(PartnerVersion version) {
    }

    /** Values have one format here (see write_value). */
    public void setStreamFormatVersion(byte version) {
    }

    static Charset charset(int codeSet) {
        return codeSet == UTF_8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
    }

    public void putEndian() {
        // A single zero octet, the CDR byte-order flag for big-endian, which matches how put
        // writes every value.
        write_boolean(false);
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buf, count);
    }

    public void releaseBuffer() {
        // Writing still works afterwards, because reserve grows the empty array to max(0, count +
        // n).
        buf = new byte[0];
        count = 0;
    }

    public int size() {
        return count;
    }

    /** Writes what this stream holds as an octet sequence (an encapsulation) into out. */
    public void writeEncapsulation(org.omg.CORBA.portable.OutputStream out) {
        // The length ulong is aligned by out's own rules, and the count bytes follow it with no
        // padding.
        out.write_ulong(count);
        out.write_octet_array(buf, 0, count);
    }

    protected void reserve(int n) {
        // The buffer grows to at least twice its size, so many small writes copy rarely. For
        // example, with length 256 and count 250, n 10 gives 512 bytes and n 600 gives 850.
        if (count + n > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(2 * buf.length, count + n));
        }
    }

    private void align(int n) {
        // n must be a power of two, so -count & (n - 1) is the distance to the next multiple of n:
        // count 5 with n 4 gives 3, and count 8 gives 0.
        int pad = -count & (n - 1);
        reserve(pad);
        Arrays.fill(buf, count, count + pad, (byte) 0);
        count += pad;
    }

    private void put(long v, int n) {
        // align reserves its own padding first, and then reserve makes room for the n value bytes.
        align(n);
        reserve(n);
        // Shifting from the top byte down writes big-endian. For example, put(0x01020304, 4) at
        // count 5 writes three zero pad bytes and then 01 02 03 04, leaving count at 12. Sign
        // extension to long does not matter, because only the low n bytes are taken.
        for (int i = n - 1; i >= 0; i--) {
            buf[count++] = (byte) (v >>> (8 * i));
        }
    }

    public void write_octet(byte b) {
        reserve(1);
        buf[count++] = b;
    }

    public void write_boolean(boolean b) {
        write_octet((byte) (b ? 1 : 0));
    }

    public void write_char(char c) {
        // A char is one octet whatever charSet is, so a char above 0xff is refused with
        // COMPLETED_NO before any byte is written.
        if (c > 0xff) {
            throw new DATA_CONVERSION("char " + (int) c, 0x4F4D0001, CompletionStatus.COMPLETED_NO);
        }
        write_octet((byte) c);
    }

    public void write_wchar(char c) {
        // A length octet of 2, then the UTF-16 code unit high byte first, all without alignment.
        write_octet((byte) 2);
        write_octet((byte) (c >> 8));
        write_octet((byte) c);
    }

    public void write_short(short s) {
        // The signed and unsigned variants share put, because only the bit pattern is written.
        put(s, 2);
    }

    public void write_ushort(short s) {
        put(s, 2);
    }

    public void write_long(int i) {
        put(i, 4);
    }

    public void write_ulong(int i) {
        put(i, 4);
    }

    public void write_longlong(long l) {
        put(l, 8);
    }

    public void write_ulonglong(long l) {
        put(l, 8);
    }

    public void write_float(float f) {
        put(Float.floatToIntBits(f), 4);
    }

    public void write_double(double d) {
        put(Double.doubleToLongBits(d), 8);
    }

    public void write_string(String s) {
        // The length counts the encoded bytes plus the terminating zero. For example, "ab" writes
        // ulong 3 then 'a', 'b', 0; under UTF-8 a non-ASCII char adds more than one byte.
        byte[] b = s.getBytes(charset(charSet));
        write_ulong(b.length + 1);
        write_octet_array(b, 0, b.length);
        write_octet((byte) 0);
    }

    public void write_wstring(String s) {
        // The length is in bytes and there is no terminator: "ab" writes ulong 4 then 00 61 00 62.
        byte[] b = s.getBytes(StandardCharsets.UTF_16BE);
        write_ulong(b.length);
        write_octet_array(b, 0, b.length);
    }

    public void write_octet_array(byte[] v, int off, int len) {
        reserve(len);
        System.arraycopy(v, off, buf, count, len);
        count += len;
    }

    public void write_boolean_array(boolean[] v, int off, int len) {
        // Elements are written one at a time, so each one is aligned just as a single write would
        // be.
        for (int i = off; i < off + len; i++) {
            write_boolean(v[i]);
        }
    }

    public void write_char_array(char[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            write_char(v[i]);
        }
    }

    public void write_wchar_array(char[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            write_wchar(v[i]);
        }
    }

    public void write_short_array(short[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            write_short(v[i]);
        }
    }

    public void write_ushort_array(short[] v, int off, int len) {
        write_short_array(v, off, len);
    }

    public void write_long_array(int[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            write_long(v[i]);
        }
    }

    public void write_ulong_array(int[] v, int off, int len) {
        write_long_array(v, off, len);
    }

    public void write_longlong_array(long[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            write_longlong(v[i]);
        }
    }

    public void write_ulonglong_array(long[] v, int off, int len) {
        write_longlong_array(v, off, len);
    }

    public void write_float_array(float[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            write_float(v[i]);
        }
    }

    public void write_double_array(double[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            write_double(v[i]);
        }
    }

    /**
     * A null reference is written as an IOR built from orb, an empty string and null; any other
     * object is written as the IOR that orb.objectToIOR returns for it.
     */
    public void write_Object(org.omg.CORBA.Object obj) {
        (obj == null ? new com.ibm.rmi.IOR(orb, "", null) : (com.ibm.rmi.IOR) orb.objectToIOR(obj)).write(this);
    }

    public void write_TypeCode(TypeCode tc) {
        TypeCodeImpl.write(tc, this);
    }

    public void write_any(Any any) {
        // The TypeCode goes first because a reader needs it to decode the value that follows.
        write_TypeCode(any.type());
        any.write_value(this);
    }

    /**
     * null is the long 0; otherwise the value tag, the repository id, and the state: a
     * StreamableValue writes itself, any other value is the octet sequence of its Java
     * serialization.
     */
    public void write_value(Serializable value) {
        if (value == null) {
            write_long(0);
            return;
        }
        write_long(VALUE_TAG);
        if (value instanceof StreamableValue) {
            // Only the first truncatable id is written as the repository id.
            write_string(((StreamableValue) value)._truncatable_ids()[0]);
            ((StreamableValue) value)._write(this);
            return;
        }
        write_string("RMI:" + value.getClass().getName() + ":0000000000000000");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The ObjectOutputStream is closed before b.size() is read, so that all of its buffered
        // bytes have reached b.
        try (ObjectOutputStream o = new ObjectOutputStream(b)) {
            o.writeObject(value);
        } catch (IOException e) {
            // The value tag and repository id written before the failure stay in this stream; the
            // IOException is kept as the cause.
            throw (MARSHAL) new MARSHAL(e.toString(), 0, CompletionStatus.COMPLETED_NO).initCause(e);
        }
        write_ulong(b.size());
        write_octet_array(b.toByteArray(), 0, b.size());
    }

    public org.omg.CORBA.portable.InputStream create_input_stream() {
        // The reader gets a copy of the first count bytes, so later writes to this stream are not
        // visible to it.
        return new CDRInputStream(orb, toByteArray(), count, charSet, UTF_16);
    }
}
