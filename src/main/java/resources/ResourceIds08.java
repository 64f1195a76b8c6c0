/*
 * Holds int constants for resources of type 0x08, one per field, and every field is named after
 * the exact value it stores. Every value packs three parts into one int: the high byte 0x7f, the
 * type byte 0x08 in bits 16 to 23, and an entry index in the low 16 bits. The class has no methods
 * and keeps no state beyond these constants, so other code reads them in any order with nothing to
 * set up first.
 */
package resources;

// Resource ids of resource type 0x08.
public final class ResourceIds08 {
    /**
     * Decoding this value: 0x7f080d70 >>> 24 gives 0x7f, (0x7f080d70 >> 16) & 0xff gives 0x08, and
     * 0x7f080d70 & 0xffff gives entry 0x0d70, which is 3440; read as a signed int the whole id is
     * 2131234160.
     */
    public static final int res7f080d70 = 0x7f080d70;
    /**
     * Being static final and set from a constant expression, the field is a compile-time constant,
     * so classes that read it get 0x7f080dc1 copied into their own class files and must be rebuilt
     * if this value changes.
     */
    public static final int res7f080dc1 = 0x7f080dc1;
    /**
     * Source order says nothing about value order: 0x7f080e73 sits between 0x7f080dc1 and
     * 0x7f080d73, so find an id by name rather than by position.
     */
    public static final int res7f080e73 = 0x7f080e73;
    /**
     * Entries are not contiguous: after 0x0d70 the next entry in this run is 0x0d73, so no field
     * here holds 0x7f080d71 or 0x7f080d72.
     */
    public static final int res7f080d73 = 0x7f080d73;
    public static final int res7f080dc6 = 0x7f080dc6;
    public static final int res7f080e74 = 0x7f080e74;
    public static final int res7f080d74 = 0x7f080d74;
    public static final int res7f080dc7 = 0x7f080dc7;
    public static final int res7f080e78 = 0x7f080e78;
    public static final int res7f080d76 = 0x7f080d76;
    public static final int res7f080dc8 = 0x7f080dc8;
    public static final int res7f080e79 = 0x7f080e79;
    public static final int res7f080d77 = 0x7f080d77;
    public static final int res7f080dc9 = 0x7f080dc9;
    public static final int res7f080e7b = 0x7f080e7b;
    /**
     * Another gap: the run jumps from 0x0d77 to 0x0d7d, leaving 0x7f080d78 through 0x7f080d7c
     * without a field.
     */
    public static final int res7f080d7d = 0x7f080d7d;
    public static final int res7f080dca = 0x7f080dca;
    public static final int res7f080e7c = 0x7f080e7c;
    public static final int res7f080d7e = 0x7f080d7e;
    public static final int res7f080dcb = 0x7f080dcb;
    public static final int res7f080e7d = 0x7f080e7d;
    public static final int res7f080d7f = 0x7f080d7f;
    public static final int res7f080dcc = 0x7f080dcc;
    /**
     * The compiler does not check that a name and its value agree, so a new field must spell the
     * same eight hex digits in both places, as res7f080eef does with 0x7f080eef.
     */
    public static final int res7f080eef = 0x7f080eef;
    public static final int res7f080d83 = 0x7f080d83;
    public static final int res7f080dcd = 0x7f080dcd;
    public static final int res7f080ef6 = 0x7f080ef6;
    public static final int res7f080d84 = 0x7f080d84;
    public static final int res7f080dce = 0x7f080dce;
    public static final int res7f080ef7 = 0x7f080ef7;
    public static final int res7f080d85 = 0x7f080d85;
    public static final int res7f080dcf = 0x7f080dcf;
    public static final int res7f080efb = 0x7f080efb;
    public static final int res7f080d86 = 0x7f080d86;
    public static final int res7f080dd0 = 0x7f080dd0;
    public static final int res7f080efc = 0x7f080efc;
    public static final int res7f080d87 = 0x7f080d87;
    public static final int res7f080dd1 = 0x7f080dd1;
    public static final int res7f080efd = 0x7f080efd;
    public static final int res7f080d8c = 0x7f080d8c;
    public static final int res7f080dd2 = 0x7f080dd2;
    public static final int res7f080efe = 0x7f080efe;
    public static final int res7f080d8d = 0x7f080d8d;
    public static final int res7f080dd4 = 0x7f080dd4;
    public static final int res7f080f00 = 0x7f080f00;
    public static final int res7f080d8e = 0x7f080d8e;
    public static final int res7f080dd8 = 0x7f080dd8;
    public static final int res7f080f02 = 0x7f080f02;
    public static final int res7f080d8f = 0x7f080d8f;
    public static final int res7f080dd9 = 0x7f080dd9;
    public static final int res7f080f04 = 0x7f080f04;
    public static final int res7f080d90 = 0x7f080d90;
    public static final int res7f080dda = 0x7f080dda;
    public static final int res7f080f18 = 0x7f080f18;
    public static final int res7f080d91 = 0x7f080d91;
    public static final int res7f080ddc = 0x7f080ddc;
    public static final int res7f080f1b = 0x7f080f1b;
    public static final int res7f080d92 = 0x7f080d92;
    public static final int res7f080ddd = 0x7f080ddd;
    public static final int res7f080f1c = 0x7f080f1c;
    public static final int res7f080d93 = 0x7f080d93;
    public static final int res7f080dde = 0x7f080dde;
    public static final int res7f080d94 = 0x7f080d94;
    public static final int res7f080ddf = 0x7f080ddf;
    public static final int res7f080d95 = 0x7f080d95;
    public static final int res7f080de7 = 0x7f080de7;
    public static final int res7f080d96 = 0x7f080d96;
    public static final int res7f080df3 = 0x7f080df3;
    public static final int res7f080d97 = 0x7f080d97;
    public static final int res7f080df5 = 0x7f080df5;
    public static final int res7f080d98 = 0x7f080d98;
    public static final int res7f080df9 = 0x7f080df9;
    /**
     * From here the interleaving switches to runs starting at 0x00a6, 0x0d99 and 0x0e03; 0x00a6,
     * or 166, is the lowest entry in the class, and the highest is 0x0f1c, or 3868, so every entry
     * here lies in that range.
     */
    public static final int res7f0800a6 = 0x7f0800a6;
    public static final int res7f080d99 = 0x7f080d99;
    public static final int res7f080e03 = 0x7f080e03;
    public static final int res7f0800ad = 0x7f0800ad;
    public static final int res7f080d9a = 0x7f080d9a;
    public static final int res7f080e05 = 0x7f080e05;
    public static final int res7f0800ae = 0x7f0800ae;
    public static final int res7f080d9b = 0x7f080d9b;
    public static final int res7f080e06 = 0x7f080e06;
    public static final int res7f0800af = 0x7f0800af;
    public static final int res7f080d9d = 0x7f080d9d;
    public static final int res7f080e0a = 0x7f080e0a;
    public static final int res7f0800b1 = 0x7f0800b1;
    public static final int res7f080d9e = 0x7f080d9e;
    public static final int res7f080e33 = 0x7f080e33;
    public static final int res7f0800b4 = 0x7f0800b4;
    public static final int res7f080d9f = 0x7f080d9f;
    public static final int res7f080e3f = 0x7f080e3f;
    public static final int res7f0800b5 = 0x7f0800b5;
    public static final int res7f080da0 = 0x7f080da0;
    public static final int res7f080e40 = 0x7f080e40;
    public static final int res7f0800b6 = 0x7f0800b6;
    public static final int res7f080da1 = 0x7f080da1;
    public static final int res7f080e41 = 0x7f080e41;
    public static final int res7f0800b7 = 0x7f0800b7;
    public static final int res7f080da2 = 0x7f080da2;
    public static final int res7f080e42 = 0x7f080e42;
    public static final int res7f0800b8 = 0x7f0800b8;
    public static final int res7f080da6 = 0x7f080da6;
    public static final int res7f080e43 = 0x7f080e43;
    public static final int res7f0800ba = 0x7f0800ba;
    public static final int res7f080da7 = 0x7f080da7;
    public static final int res7f080e45 = 0x7f080e45;
    public static final int res7f0800bb = 0x7f0800bb;
    public static final int res7f080da8 = 0x7f080da8;
    public static final int res7f080e46 = 0x7f080e46;
    public static final int res7f0800bc = 0x7f0800bc;
    public static final int res7f080da9 = 0x7f080da9;
    /**
     * As a constant variable this field can serve as a switch case label, for example case
     * ResourceIds08.res7f080e52:, and because each value differs from the others, two such labels
     * never clash.
     */
    public static final int res7f080e52 = 0x7f080e52;
    public static final int res7f0800bd = 0x7f0800bd;
    public static final int res7f080dab = 0x7f080dab;
    public static final int res7f080e60 = 0x7f080e60;
    public static final int res7f0800c1 = 0x7f0800c1;
    public static final int res7f080dac = 0x7f080dac;
    public static final int res7f080e61 = 0x7f080e61;
    public static final int res7f0800c2 = 0x7f0800c2;
    public static final int res7f080dad = 0x7f080dad;
    public static final int res7f080e62 = 0x7f080e62;
    public static final int res7f0800c4 = 0x7f0800c4;
    public static final int res7f080db0 = 0x7f080db0;
    public static final int res7f080e63 = 0x7f080e63;
    public static final int res7f0800c5 = 0x7f0800c5;
    public static final int res7f080db2 = 0x7f080db2;
    public static final int res7f080e64 = 0x7f080e64;
    public static final int res7f0800c6 = 0x7f0800c6;
    public static final int res7f080db3 = 0x7f080db3;
    public static final int res7f080e65 = 0x7f080e65;
    /**
     * The high byte 0x7f leaves the sign bit clear, so every id is positive, and comparing two ids
     * of this class as signed ints orders them by entry index; for example, 0x7f0800f2 is less
     * than 0x7f080db4 because 0x00f2 is less than 0x0db4.
     */
    public static final int res7f0800f2 = 0x7f0800f2;
    public static final int res7f080db4 = 0x7f080db4;
    public static final int res7f080e66 = 0x7f080e66;
    public static final int res7f0800f3 = 0x7f0800f3;
    public static final int res7f080db5 = 0x7f080db5;
    public static final int res7f080e67 = 0x7f080e67;
    public static final int res7f08010a = 0x7f08010a;
    public static final int res7f080db6 = 0x7f080db6;
    public static final int res7f080e68 = 0x7f080e68;
    public static final int res7f08010b = 0x7f08010b;
    public static final int res7f080dbc = 0x7f080dbc;
    public static final int res7f080e69 = 0x7f080e69;
    public static final int res7f08010f = 0x7f08010f;
    public static final int res7f080dbe = 0x7f080dbe;
    public static final int res7f080e6a = 0x7f080e6a;
    public static final int res7f08011c = 0x7f08011c;
    public static final int res7f080dbf = 0x7f080dbf;
    public static final int res7f080e6e = 0x7f080e6e;
    public static final int res7f08011d = 0x7f08011d;
    public static final int res7f080dc0 = 0x7f080dc0;
    /**
     * This is the last of the 150 fields; because the top two bytes are the same for all of them,
     * two ids from this class are equal only when their low halves match, here 0x7f080e72 & 0xffff
     * = 0x0e72.
     */
    public static final int res7f080e72 = 0x7f080e72;
}
