/*
 * Holds one value as a TypeCode plus the value's marshalled bytes in a CDR output stream. Every
 * insert goes through set(), which records the new TypeCode and starts a fresh stream for the
 * insert to write into. Every extract goes through get(), which checks that the held kind matches
 * before it opens an input stream over those bytes. type(TypeCode) swaps the TypeCode and drops
 * the bytes. read_value and write_value move a value of the held or given TypeCode between streams
 * through TypeCodeImpl.copy.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.CDROutputStream;

import java.io.Serializable;
import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The ORB's Any: a TypeCode and the value marshalled in a CDR stream.
 */
public class AnyImpl extends Any {
    private final ORB orb;
    /**
     * Starts as tk_null with no value, so an extract before any insert throws BAD_OPERATION
     * because value is still null.
     */
    private TypeCode type = new TypeCodeImpl(TCKind.tk_null);
    /**
     * Stays null until an insert or read_value, and type(TypeCode) sets it back to null.
     */
    private CDROutputStream value;

    public AnyImpl(ORB orb) {
        this.orb = orb;
    }

    /**
     * The cast requires the ORB passed to the constructor to be a com.ibm.rmi.iiop.ORB; any other
     * ORB fails here with ClassCastException on the first insert or compare.
     */
    private CDROutputStream newStream() {
        return new CDROutputStream((com.ibm.rmi.iiop.ORB) orb);
    }

    /**
     * The previous bytes are dropped with the old stream, and the caller must write the new value
     * into the returned stream straight away.
     */
    private OutputStream set(TypeCode tc) {
        type = tc;
        return value = newStream();
    }

    private InputStream get(TCKind kind) {
        // Only the kind is compared, by its integer value, not the whole TypeCode, so for example
        // any tk_objref TypeCode satisfies extract_Object whatever interface it names.
        if (value == null || type.kind().value() != kind.value()) {
            throw new BAD_OPERATION("the Any holds no " + kind.value(), 0, CompletionStatus.COMPLETED_NO);
        }
        // Each call opens its own input stream over the buffered bytes, so repeated extracts do
        // not share a read position.
        return value.create_input_stream();
    }

    public TypeCode type() {
        return type;
    }

    public void type(TypeCode tc) {
        // Clearing the value means bytes written for the old TypeCode can no longer be extracted
        // under the new one.
        type = tc;
        value = null;
    }

    /**
     * The other Any's value is written out first. If a is an AnyImpl holding no value, that write
     * throws BAD_OPERATION before any comparison. The result is true only when the TypeCodes are
     * equal and both byte arrays match exactly, and it is false whenever this Any holds no value.
     */
    public boolean equal(Any a) {
        CDROutputStream other = newStream();
        a.write_value(other);
        return type.equal(a.type()) && value != null && Arrays.equals(value.toByteArray(), other.toByteArray());
    }

    public void read_value(InputStream in, TypeCode tc) {
        // set(tc) runs first so that the copy, driven by tc, writes into the fresh stream.
        TypeCodeImpl.copy(tc, in, set(tc));
    }

    public void write_value(OutputStream out) {
        // Throws BAD_OPERATION through create_input_stream when no value is held.
        TypeCodeImpl.copy(type, create_input_stream(), out);
    }

    public OutputStream create_output_stream() {
        return newStream();
    }

    public InputStream create_input_stream() {
        // Asking with the held kind means this fails only when there is no value.
        return get(type.kind());
    }

    public short extract_short() {
        return get(TCKind.tk_short).read_short();
    }

    public void insert_short(short v) {
        set(new TypeCodeImpl(TCKind.tk_short)).write_short(v);
    }

    /**
     * IDL long maps to Java int.
     */
    public int extract_long() {
        return get(TCKind.tk_long).read_long();
    }

    public void insert_long(int v) {
        set(new TypeCodeImpl(TCKind.tk_long)).write_long(v);
    }

    /**
     * An unsigned long is carried in a Java int, so 4294967295 is written and read back as -1.
     */
    public int extract_ulong() {
        return get(TCKind.tk_ulong).read_ulong();
    }

    public void insert_ulong(int v) {
        set(new TypeCodeImpl(TCKind.tk_ulong)).write_ulong(v);
    }

    public short extract_ushort() {
        return get(TCKind.tk_ushort).read_ushort();
    }

    public void insert_ushort(short v) {
        set(new TypeCodeImpl(TCKind.tk_ushort)).write_ushort(v);
    }

    public long extract_longlong() {
        return get(TCKind.tk_longlong).read_longlong();
    }

    public void insert_longlong(long v) {
        set(new TypeCodeImpl(TCKind.tk_longlong)).write_longlong(v);
    }

    /**
     * An unsigned long long is carried in a Java long in the same way, so values above 2^63-1 come
     * back negative.
     */
    public long extract_ulonglong() {
        return get(TCKind.tk_ulonglong).read_ulonglong();
    }

    public void insert_ulonglong(long v) {
        set(new TypeCodeImpl(TCKind.tk_ulonglong)).write_ulonglong(v);
    }

    public float extract_float() {
        return get(TCKind.tk_float).read_float();
    }

    public void insert_float(float v) {
        set(new TypeCodeImpl(TCKind.tk_float)).write_float(v);
    }

    public double extract_double() {
        return get(TCKind.tk_double).read_double();
    }

    public void insert_double(double v) {
        set(new TypeCodeImpl(TCKind.tk_double)).write_double(v);
    }

    public boolean extract_boolean() {
        return get(TCKind.tk_boolean).read_boolean();
    }

    public void insert_boolean(boolean v) {
        set(new TypeCodeImpl(TCKind.tk_boolean)).write_boolean(v);
    }

    public char extract_char() {
        return get(TCKind.tk_char).read_char();
    }

    public void insert_char(char v) {
        set(new TypeCodeImpl(TCKind.tk_char)).write_char(v);
    }

    public char extract_wchar() {
        return get(TCKind.tk_wchar).read_wchar();
    }

    public void insert_wchar(char v) {
        set(new TypeCodeImpl(TCKind.tk_wchar)).write_wchar(v);
    }

    public byte extract_octet() {
        return get(TCKind.tk_octet).read_octet();
    }

    public void insert_octet(byte v) {
        set(new TypeCodeImpl(TCKind.tk_octet)).write_octet(v);
    }

    public String extract_string() {
        return get(TCKind.tk_string).read_string();
    }

    public void insert_string(String v) {
        set(new TypeCodeImpl(TCKind.tk_string)).write_string(v);
    }

    public String extract_wstring() {
        return get(TCKind.tk_wstring).read_wstring();
    }

    public void insert_wstring(String v) {
        set(new TypeCodeImpl(TCKind.tk_wstring)).write_wstring(v);
    }

    public Any extract_any() {
        return get(TCKind.tk_any).read_any();
    }

    public void insert_any(Any a) {
        set(new TypeCodeImpl(TCKind.tk_any)).write_any(a);
    }

    public org.omg.CORBA.Object extract_Object() {
        return get(TCKind.tk_objref).read_Object();
    }

    public void insert_Object(org.omg.CORBA.Object obj) {
        // Without an explicit TypeCode the value is tagged with the generic CORBA Object interface
        // TypeCode.
        insert_Object(obj, orb.create_interface_tc("IDL:omg.org/CORBA/Object:1.0", "Object"));
    }

    public void insert_Object(org.omg.CORBA.Object obj, TypeCode tc) {
        set(tc).write_Object(obj);
    }

    public TypeCode extract_TypeCode() {
        return get(TCKind.tk_TypeCode).read_TypeCode();
    }

    public void insert_TypeCode(TypeCode tc) {
        set(new TypeCodeImpl(TCKind.tk_TypeCode)).write_TypeCode(tc);
    }

    /** Value types are not among the kinds an Any holds here. */
    public Serializable extract_Value() {
        throw new NO_IMPLEMENT("value types in an Any");
    }

    public void insert_Value(Serializable v) {
        throw new NO_IMPLEMENT("value types in an Any");
    }

    public void insert_Value(Serializable v, TypeCode tc) {
        throw new NO_IMPLEMENT("value types in an Any");
    }
}
