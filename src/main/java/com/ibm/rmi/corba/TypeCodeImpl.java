/*
 * Describes CORBA types and marshals them in the CDR TypeCode layout. The layout is a ulong kind,
 * followed by a bound for strings, or by an encapsulation for the complex kinds that holds either
 * the id, name and members or the element type and bound. write and read are the two directions of
 * that layout and recurse into member, element and alias types. copy uses a TypeCode to move one
 * value of that type from an input stream to an output stream, also recursively. Equality is
 * defined by comparing marshaled bytes, and the accessors raise BadKind when a field does not
 * apply to the kind.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;

import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The ORB's TypeCode: primitives, string, wstring, enum, struct, except, sequence, alias, objref,
 * any and TypeCode.
 */
public class TypeCodeImpl extends TypeCode {
    private final TCKind kind;
    private final String id;
    private final String name;
    /**
     * Null for kinds without members; for enum only the names are set and memberTypes stays null.
     */
    private final String[] memberNames;
    private final TypeCode[] memberTypes;
    private final TypeCode content;
    /**
     * Zero for kinds with no bound; for string, wstring and sequence, zero is the CORBA value for
     * unbounded.
     */
    private final int length;

    public TypeCodeImpl(TCKind kind) {
        this(kind, null, null, null, null, null, 0);
    }

    /**
     * @param memberNames struct, except and enum members
     * @param memberTypes struct and except members
     * @param content the element type of a sequence or the type of an alias
     * @param length the bound of a string, wstring or sequence
     */
    public TypeCodeImpl(TCKind kind, String id, String name, String[] memberNames, TypeCode[] memberTypes,
                        TypeCode content, int length) {
        this.kind = kind;
        this.id = id;
        this.name = name;
        this.memberNames = memberNames;
        this.memberTypes = memberTypes;
        this.content = content;
        this.length = length;
    }

    public static void write(TypeCode tc, OutputStream out) {
        // Accepts only TypeCodeImpl; nested member and content types must be TypeCodeImpl as well,
        // since write recurses into them.
        TypeCodeImpl t = (TypeCodeImpl) tc;
        int k = t.kind.value();
        out.write_ulong(k);
        // String kinds carry only their bound, outside any encapsulation; for example, an
        // unbounded string becomes the kind followed by a ulong 0.
        if (k == TCKind._tk_string || k == TCKind._tk_wstring) {
            out.write_ulong(t.length);
        } else if (t.id != null || k == TCKind._tk_sequence) {
            CDROutputStream enc = new CDROutputStream((com.ibm.rmi.iiop.ORB) out.orb());
            // The byte-order octet must come first so that read can decode the encapsulation in
            // whichever order it was written.
            enc.putEndian();
            if (k == TCKind._tk_sequence) {
                write(t.content, enc);
                enc.write_ulong(t.length);
            } else {
                enc.write_string(t.id);
                enc.write_string(t.name);
                if (k == TCKind._tk_alias) {
                    write(t.content, enc);
                } else if (t.memberNames != null) {
                    enc.write_ulong(t.memberNames.length);
                    for (int i = 0; i < t.memberNames.length; i++) {
                        enc.write_string(t.memberNames[i]);
                        if (t.memberTypes != null) {
                            write(t.memberTypes[i], enc);
                        }
                    }
                }
            }
            // Writes the encapsulation's length and bytes into the outer stream, where read takes
            // them back out with readEncapsulation.
            enc.writeEncapsulation(out);
        }
    }

    public static TypeCode read(CDRInputStream in) {
        TCKind kind = TCKind.from_int(in.read_ulong());
        int k = kind.value();
        // Kinds with no parameters, null through TypeCode in TCKind numbering plus longlong,
        // ulonglong and wchar, are read as the kind alone, mirroring what write does for kinds
        // without an id.
        if (k <= TCKind._tk_TypeCode || k == TCKind._tk_longlong || k == TCKind._tk_ulonglong || k == TCKind._tk_wchar) {
            return new TypeCodeImpl(kind);
        }
        if (k == TCKind._tk_string || k == TCKind._tk_wstring) {
            return new TypeCodeImpl(kind, null, null, null, null, null, in.read_ulong());
        }
        // Every remaining kind must arrive in an encapsulation, and readEncapsulation has already
        // consumed its byte-order octet.
        CDRInputStream enc = in.readEncapsulation();
        if (k == TCKind._tk_sequence) {
            TypeCode element = read(enc);
            return new TypeCodeImpl(kind, null, null, null, null, element, enc.read_ulong());
        }
        String id = enc.read_string();
        String name = enc.read_string();
        switch (k) {
        case TCKind._tk_objref:
            return new TypeCodeImpl(kind, id, name, null, null, null, 0);
        case TCKind._tk_alias:
            return new TypeCodeImpl(kind, id, name, null, null, read(enc), 0);
        case TCKind._tk_enum:
        case TCKind._tk_struct:
        case TCKind._tk_except:
            // The member count sizes both arrays; types stays null for enum, matching the member
            // types that write leaves out.
            String[] names = new String[enc.read_ulong()];
            TypeCode[] types = k == TCKind._tk_enum ? null : new TypeCode[names.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = enc.read_string();
                if (types != null) {
                    types[i] = read(enc);
                }
            }
            return new TypeCodeImpl(kind, id, name, names, types, null, 0);
        default:
            // Any kind outside this set, for instance a union, fails here after its id and name
            // have been read.
            throw new MARSHAL("TypeCode kind " + k, 0, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /** Copies one value of type tc from in to out. */
    public static void copy(TypeCode tc, InputStream in, OutputStream out) {
        TypeCodeImpl t = (TypeCodeImpl) tc;
        // The kind decides which read and write pair is used; each value is read and rewritten at
        // the same width, so the output holds an identical value in its own byte order.
        switch (t.kind.value()) {
        case TCKind._tk_null:
        case TCKind._tk_void:
            return;
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            out.write_short(in.read_short());
            return;
        case TCKind._tk_long:
        case TCKind._tk_ulong:
        // An enum value travels as its ordinal in a 4-byte long.
        case TCKind._tk_enum:
            out.write_long(in.read_long());
            return;
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            out.write_longlong(in.read_longlong());
            return;
        case TCKind._tk_float:
            out.write_float(in.read_float());
            return;
        case TCKind._tk_double:
            out.write_double(in.read_double());
            return;
        case TCKind._tk_boolean:
            out.write_boolean(in.read_boolean());
            return;
        case TCKind._tk_char:
            out.write_char(in.read_char());
            return;
        case TCKind._tk_octet:
            out.write_octet(in.read_octet());
            return;
        case TCKind._tk_wchar:
            out.write_wchar(in.read_wchar());
            return;
        case TCKind._tk_string:
            out.write_string(in.read_string());
            return;
        case TCKind._tk_wstring:
            out.write_wstring(in.read_wstring());
            return;
        case TCKind._tk_any:
            out.write_any(in.read_any());
            return;
        case TCKind._tk_TypeCode:
            out.write_TypeCode(in.read_TypeCode());
            return;
        case TCKind._tk_objref:
            out.write_Object(in.read_Object());
            return;
        case TCKind._tk_except:
            // An exception value starts with its repository id string; with no return here,
            // control falls into the struct case, which then copies the members.
            out.write_string(in.read_string());
            // the members follow the repository id
        case TCKind._tk_struct:
            for (int i = 0; i < t.memberTypes.length; i++) {
                copy(t.memberTypes[i], in, out);
            }
            return;
        case TCKind._tk_sequence:
            // The element count is copied first and drives the loop; for example, a count of 3
            // copies three content values.
            int n = in.read_ulong();
            out.write_ulong(n);
            for (int i = 0; i < n; i++) {
                copy(t.content, in, out);
            }
            return;
        case TCKind._tk_alias:
            copy(t.content, in, out);
            return;
        default:
            throw new MARSHAL("TypeCode kind " + t.kind.value(), 0, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /** Two TypeCodes are equal when they marshal to the same bytes. */
    public boolean equal(TypeCode tc) {
        // The bytes include ids, names and member names, so two structs that differ only in a
        // member name are not equal; equivalent gives the same answer.
        return Arrays.equals(bytes(this), bytes(tc));
    }

    private static byte[] bytes(TypeCode tc) {
        CDROutputStream out = new CDROutputStream(null);
        write(tc, out);
        return out.toByteArray();
    }

    public boolean equivalent(TypeCode tc) {
        return equal(tc);
    }

    public TypeCode get_compact_typecode() {
        // Returns this unchanged, names included.
        return this;
    }

    public TCKind kind() {
        return kind;
    }

    public String id() throws BadKind {
        // id() raises BadKind for every kind built without an id, such as primitives, strings and
        // sequences.
        if (id == null) {
            throw new BadKind();
        }
        return id;
    }

    public String name() throws BadKind {
        if (name == null) {
            throw new BadKind();
        }
        return name;
    }

    public int member_count() throws BadKind {
        if (memberNames == null) {
            throw new BadKind();
        }
        return memberNames.length;
    }

    public String member_name(int i) throws BadKind, Bounds {
        // member_count raises BadKind first when the kind has no member names, so Bounds only
        // arises for kinds that have members.
        if (i < 0 || i >= member_count()) {
            throw new Bounds();
        }
        return memberNames[i];
    }

    public TypeCode member_type(int i) throws BadKind, Bounds {
        // An enum has member names but no types, so member_type raises BadKind for it.
        if (memberTypes == null) {
            throw new BadKind();
        }
        if (i < 0 || i >= memberTypes.length) {
            throw new Bounds();
        }
        return memberTypes[i];
    }

    public int length() throws BadKind {
        int k = kind.value();
        // The bound is reported only for string, wstring and sequence; other kinds raise BadKind
        // even though their length is stored as zero.
        if (k != TCKind._tk_string && k != TCKind._tk_wstring && k != TCKind._tk_sequence) {
            throw new BadKind();
        }
        return length;
    }

    public TypeCode content_type() throws BadKind {
        // Only sequences and aliases are built with a content type.
        if (content == null) {
            throw new BadKind();
        }
        return content;
    }

    /** Unions, fixed and value types are not among the kinds covered. */
    public Any member_label(int i) throws BadKind {
        throw new BadKind();
    }

    public TypeCode discriminator_type() throws BadKind {
        throw new BadKind();
    }

    public int default_index() throws BadKind {
        throw new BadKind();
    }

    public short fixed_digits() throws BadKind {
        throw new BadKind();
    }

    public short fixed_scale() throws BadKind {
        throw new BadKind();
    }

    public short member_visibility(int i) throws BadKind {
        throw new BadKind();
    }

    public short type_modifier() throws BadKind {
        throw new BadKind();
    }

    public TypeCode concrete_base_type() throws BadKind {
        throw new BadKind();
    }
}
