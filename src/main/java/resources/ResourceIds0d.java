/*
 * Holds int constants for resources of type 0x0d, and every field is named after the exact value
 * it stores. Every value has the high byte 0x7f, the type byte 0x0d in bits 16 to 23, and an entry
 * index in the low 16 bits, and all entries here are below 0x0200. The class has no methods and no
 * state besides these constants, so nothing needs to be called first and the fields can be read in
 * any order. Field names must be unique within a class, and each value copies its name's digits,
 * so no two fields here hold the same id.
 */
package resources;

// Resource ids of resource type 0x0d.
public final class ResourceIds0d {
    /**
     * Decoding this value: (0x7f0d0037 >> 16) & 0xff gives the type 0x0d, and 0x7f0d0037 & 0xffff
     * gives entry 0x0037, which is 55; as a signed int the id is 0x7f0d0000, or 2131558400, plus
     * 55, giving 2131558455.
     */
    public static final int res7f0d0037 = 0x7f0d0037;
    /**
     * Static final with a constant initializer makes this a compile-time constant, so readers in
     * other classes get 0x7f0d0094 built into their own class files and must be recompiled if it
     * changes; the same holds for every field here.
     */
    public static final int res7f0d0094 = 0x7f0d0094;
    /**
     * Fields come in groups of six, each taking the next entry from several separate runs: 0x0037,
     * 0x0094, 0x00c9, 0x0100, 0x0175 and 0x01bc, then 0x0038, 0x0095, and so on. Fields that sit
     * next to each other in the source are therefore far apart in value.
     */
    public static final int res7f0d00c9 = 0x7f0d00c9;
    public static final int res7f0d0100 = 0x7f0d0100;
    public static final int res7f0d0175 = 0x7f0d0175;
    public static final int res7f0d01bc = 0x7f0d01bc;
    public static final int res7f0d0038 = 0x7f0d0038;
    public static final int res7f0d0095 = 0x7f0d0095;
    public static final int res7f0d00ca = 0x7f0d00ca;
    public static final int res7f0d0101 = 0x7f0d0101;
    public static final int res7f0d0176 = 0x7f0d0176;
    public static final int res7f0d01bd = 0x7f0d01bd;
    /**
     * Within one run, consecutive groups step the entry by one: this is entry 0x0039, or 57, and
     * the field with the same place in the next group holds 0x003a, or 58.
     */
    public static final int res7f0d0039 = 0x7f0d0039;
    public static final int res7f0d0096 = 0x7f0d0096;
    public static final int res7f0d00cb = 0x7f0d00cb;
    public static final int res7f0d0102 = 0x7f0d0102;
    public static final int res7f0d0177 = 0x7f0d0177;
    public static final int res7f0d01be = 0x7f0d01be;
    public static final int res7f0d003a = 0x7f0d003a;
    public static final int res7f0d0097 = 0x7f0d0097;
    public static final int res7f0d00cc = 0x7f0d00cc;
    public static final int res7f0d0103 = 0x7f0d0103;
    public static final int res7f0d0178 = 0x7f0d0178;
    public static final int res7f0d01bf = 0x7f0d01bf;
    public static final int res7f0d003b = 0x7f0d003b;
    public static final int res7f0d0098 = 0x7f0d0098;
    public static final int res7f0d00cd = 0x7f0d00cd;
    public static final int res7f0d0104 = 0x7f0d0104;
    public static final int res7f0d0179 = 0x7f0d0179;
    public static final int res7f0d01c0 = 0x7f0d01c0;
    public static final int res7f0d003c = 0x7f0d003c;
    public static final int res7f0d0099 = 0x7f0d0099;
    public static final int res7f0d00ce = 0x7f0d00ce;
    public static final int res7f0d0105 = 0x7f0d0105;
    public static final int res7f0d017a = 0x7f0d017a;
    public static final int res7f0d01c1 = 0x7f0d01c1;
    public static final int res7f0d003d = 0x7f0d003d;
    public static final int res7f0d009a = 0x7f0d009a;
    public static final int res7f0d00cf = 0x7f0d00cf;
    /**
     * This run jumps from 0x0105 to 0x0115, so the 15 ids 0x7f0d0106 through 0x7f0d0114 have no
     * field anywhere in this class.
     */
    public static final int res7f0d0115 = 0x7f0d0115;
    public static final int res7f0d017b = 0x7f0d017b;
    public static final int res7f0d01c2 = 0x7f0d01c2;
    public static final int res7f0d003e = 0x7f0d003e;
    public static final int res7f0d009b = 0x7f0d009b;
    public static final int res7f0d00d0 = 0x7f0d00d0;
    public static final int res7f0d0116 = 0x7f0d0116;
    public static final int res7f0d017c = 0x7f0d017c;
    public static final int res7f0d01c3 = 0x7f0d01c3;
    public static final int res7f0d003f = 0x7f0d003f;
    public static final int res7f0d009c = 0x7f0d009c;
    public static final int res7f0d00d1 = 0x7f0d00d1;
    /**
     * A wider gap comes next: after 0x0116 this run resumes at 0x0134, which leaves the 29 ids
     * 0x7f0d0117 through 0x7f0d0133 without a field.
     */
    public static final int res7f0d0134 = 0x7f0d0134;
    public static final int res7f0d017d = 0x7f0d017d;
    public static final int res7f0d01c4 = 0x7f0d01c4;
    public static final int res7f0d0040 = 0x7f0d0040;
    public static final int res7f0d009d = 0x7f0d009d;
    public static final int res7f0d00d2 = 0x7f0d00d2;
    public static final int res7f0d0135 = 0x7f0d0135;
    public static final int res7f0d017e = 0x7f0d017e;
    public static final int res7f0d01c5 = 0x7f0d01c5;
    public static final int res7f0d0041 = 0x7f0d0041;
    public static final int res7f0d009e = 0x7f0d009e;
    public static final int res7f0d00d3 = 0x7f0d00d3;
    public static final int res7f0d0136 = 0x7f0d0136;
    public static final int res7f0d017f = 0x7f0d017f;
    public static final int res7f0d01c6 = 0x7f0d01c6;
    public static final int res7f0d0042 = 0x7f0d0042;
    public static final int res7f0d009f = 0x7f0d009f;
    public static final int res7f0d00d4 = 0x7f0d00d4;
    public static final int res7f0d0137 = 0x7f0d0137;
    /**
     * This run skips one id, going from 0x017f to 0x0181, so 0x7f0d0180 is not defined here.
     */
    public static final int res7f0d0181 = 0x7f0d0181;
    public static final int res7f0d01c7 = 0x7f0d01c7;
    /**
     * From this group on, each group holds five fields instead of six. Groups of six return at
     * 0x7f0d001c, where a run of lower entries joins the pattern.
     */
    public static final int res7f0d0043 = 0x7f0d0043;
    public static final int res7f0d00a0 = 0x7f0d00a0;
    public static final int res7f0d00d5 = 0x7f0d00d5;
    public static final int res7f0d013a = 0x7f0d013a;
    /**
     * After 0x0181 this run resumes at 0x018c, so the ten ids 0x7f0d0182 through 0x7f0d018b have
     * no field.
     */
    public static final int res7f0d018c = 0x7f0d018c;
    /**
     * The lowest run also breaks here, at 0x0047, and picks up again at 0x0052, so 0x7f0d0048
     * through 0x7f0d0051 are not defined.
     */
    public static final int res7f0d0044 = 0x7f0d0044;
    public static final int res7f0d00a1 = 0x7f0d00a1;
    public static final int res7f0d00d6 = 0x7f0d00d6;
    /**
     * Because every value shares the high bytes 0x7f0d, comparing two of these ids as ints orders
     * them by entry alone; this one, 0x0149, sorts after 0x00d6 and before 0x018d, the fields
     * listed beside it.
     */
    public static final int res7f0d0149 = 0x7f0d0149;
    public static final int res7f0d018d = 0x7f0d018d;
    public static final int res7f0d0045 = 0x7f0d0045;
    public static final int res7f0d00a2 = 0x7f0d00a2;
    public static final int res7f0d00d7 = 0x7f0d00d7;
    public static final int res7f0d014a = 0x7f0d014a;
    public static final int res7f0d018e = 0x7f0d018e;
    public static final int res7f0d0046 = 0x7f0d0046;
    public static final int res7f0d00a3 = 0x7f0d00a3;
    public static final int res7f0d00d8 = 0x7f0d00d8;
    public static final int res7f0d014b = 0x7f0d014b;
    public static final int res7f0d018f = 0x7f0d018f;
    public static final int res7f0d0047 = 0x7f0d0047;
    public static final int res7f0d00a4 = 0x7f0d00a4;
    public static final int res7f0d00d9 = 0x7f0d00d9;
    public static final int res7f0d014c = 0x7f0d014c;
    public static final int res7f0d0190 = 0x7f0d0190;
    public static final int res7f0d0052 = 0x7f0d0052;
    public static final int res7f0d00a5 = 0x7f0d00a5;
    public static final int res7f0d00da = 0x7f0d00da;
    public static final int res7f0d014d = 0x7f0d014d;
    public static final int res7f0d0191 = 0x7f0d0191;
    public static final int res7f0d0053 = 0x7f0d0053;
    public static final int res7f0d00a6 = 0x7f0d00a6;
    public static final int res7f0d00db = 0x7f0d00db;
    public static final int res7f0d014f = 0x7f0d014f;
    public static final int res7f0d0192 = 0x7f0d0192;
    public static final int res7f0d0054 = 0x7f0d0054;
    public static final int res7f0d00a7 = 0x7f0d00a7;
    public static final int res7f0d00dc = 0x7f0d00dc;
    public static final int res7f0d0151 = 0x7f0d0151;
    public static final int res7f0d0193 = 0x7f0d0193;
    public static final int res7f0d0055 = 0x7f0d0055;
    public static final int res7f0d00a8 = 0x7f0d00a8;
    public static final int res7f0d00dd = 0x7f0d00dd;
    public static final int res7f0d0152 = 0x7f0d0152;
    public static final int res7f0d0194 = 0x7f0d0194;
    public static final int res7f0d0056 = 0x7f0d0056;
    public static final int res7f0d00a9 = 0x7f0d00a9;
    public static final int res7f0d00de = 0x7f0d00de;
    public static final int res7f0d0153 = 0x7f0d0153;
    public static final int res7f0d0195 = 0x7f0d0195;
    public static final int res7f0d0057 = 0x7f0d0057;
    public static final int res7f0d00aa = 0x7f0d00aa;
    public static final int res7f0d00df = 0x7f0d00df;
    public static final int res7f0d0154 = 0x7f0d0154;
    public static final int res7f0d0196 = 0x7f0d0196;
    public static final int res7f0d0058 = 0x7f0d0058;
    public static final int res7f0d00ab = 0x7f0d00ab;
    public static final int res7f0d00e0 = 0x7f0d00e0;
    public static final int res7f0d0155 = 0x7f0d0155;
    public static final int res7f0d019c = 0x7f0d019c;
    public static final int res7f0d0059 = 0x7f0d0059;
    public static final int res7f0d00ac = 0x7f0d00ac;
    public static final int res7f0d00e1 = 0x7f0d00e1;
    public static final int res7f0d0156 = 0x7f0d0156;
    public static final int res7f0d019d = 0x7f0d019d;
    /**
     * This run goes from 0x0059 to 0x005b, so 0x7f0d005a has no field.
     */
    public static final int res7f0d005b = 0x7f0d005b;
    public static final int res7f0d00ad = 0x7f0d00ad;
    public static final int res7f0d00e2 = 0x7f0d00e2;
    public static final int res7f0d0157 = 0x7f0d0157;
    public static final int res7f0d019e = 0x7f0d019e;
    /**
     * Entry 0x001c, or 28, is the lowest in the class, and the highest is 0x01c7, or 455, held by
     * res7f0d01c7. Every entry therefore fits in nine bits: 0x01c7 & 0xfe00 is 0.
     */
    public static final int res7f0d001c = 0x7f0d001c;
    public static final int res7f0d005c = 0x7f0d005c;
    public static final int res7f0d00ae = 0x7f0d00ae;
    public static final int res7f0d00e3 = 0x7f0d00e3;
    public static final int res7f0d0158 = 0x7f0d0158;
    public static final int res7f0d019f = 0x7f0d019f;
    public static final int res7f0d001d = 0x7f0d001d;
    public static final int res7f0d005d = 0x7f0d005d;
    public static final int res7f0d00af = 0x7f0d00af;
    public static final int res7f0d00e4 = 0x7f0d00e4;
    public static final int res7f0d0159 = 0x7f0d0159;
    /**
     * Worked value: 0x7f0d0000 is 2131558400, and adding entry 0x01a0, or 416, gives 2131558816 as
     * the signed int this field holds.
     */
    public static final int res7f0d01a0 = 0x7f0d01a0;
    public static final int res7f0d001e = 0x7f0d001e;
    /**
     * The run here jumps from 0x005d to 0x006d, so 0x7f0d005e through 0x7f0d006c, fifteen ids, are
     * absent.
     */
    public static final int res7f0d006d = 0x7f0d006d;
    public static final int res7f0d00b0 = 0x7f0d00b0;
    public static final int res7f0d00e5 = 0x7f0d00e5;
    public static final int res7f0d015a = 0x7f0d015a;
    public static final int res7f0d01a1 = 0x7f0d01a1;
    public static final int res7f0d001f = 0x7f0d001f;
    public static final int res7f0d006e = 0x7f0d006e;
    public static final int res7f0d00b1 = 0x7f0d00b1;
    public static final int res7f0d00e6 = 0x7f0d00e6;
    public static final int res7f0d015b = 0x7f0d015b;
    public static final int res7f0d01a2 = 0x7f0d01a2;
    public static final int res7f0d0020 = 0x7f0d0020;
    public static final int res7f0d006f = 0x7f0d006f;
    public static final int res7f0d00b2 = 0x7f0d00b2;
    public static final int res7f0d00e7 = 0x7f0d00e7;
    public static final int res7f0d015c = 0x7f0d015c;
    public static final int res7f0d01a3 = 0x7f0d01a3;
    public static final int res7f0d0021 = 0x7f0d0021;
    public static final int res7f0d0070 = 0x7f0d0070;
    public static final int res7f0d00b3 = 0x7f0d00b3;
    public static final int res7f0d00e8 = 0x7f0d00e8;
    public static final int res7f0d015d = 0x7f0d015d;
    public static final int res7f0d01a4 = 0x7f0d01a4;
    public static final int res7f0d0022 = 0x7f0d0022;
    public static final int res7f0d0071 = 0x7f0d0071;
    public static final int res7f0d00b4 = 0x7f0d00b4;
    public static final int res7f0d00e9 = 0x7f0d00e9;
    public static final int res7f0d015e = 0x7f0d015e;
    public static final int res7f0d01a5 = 0x7f0d01a5;
    public static final int res7f0d0023 = 0x7f0d0023;
    public static final int res7f0d0072 = 0x7f0d0072;
    public static final int res7f0d00b5 = 0x7f0d00b5;
    public static final int res7f0d00ea = 0x7f0d00ea;
    public static final int res7f0d015f = 0x7f0d015f;
    public static final int res7f0d01a6 = 0x7f0d01a6;
    public static final int res7f0d0024 = 0x7f0d0024;
    public static final int res7f0d0073 = 0x7f0d0073;
    public static final int res7f0d00b6 = 0x7f0d00b6;
    public static final int res7f0d00eb = 0x7f0d00eb;
    public static final int res7f0d0160 = 0x7f0d0160;
    public static final int res7f0d01a7 = 0x7f0d01a7;
    public static final int res7f0d0025 = 0x7f0d0025;
    public static final int res7f0d0074 = 0x7f0d0074;
    public static final int res7f0d00b7 = 0x7f0d00b7;
    public static final int res7f0d00ec = 0x7f0d00ec;
    public static final int res7f0d0161 = 0x7f0d0161;
    public static final int res7f0d01a8 = 0x7f0d01a8;
    public static final int res7f0d0026 = 0x7f0d0026;
    /**
     * Two more gaps lie in this run: it goes from 0x0074 to 0x0083, leaving 0x0075 through 0x0082
     * undefined, and then from 0x0083 to 0x0085, leaving 0x0084 undefined.
     */
    public static final int res7f0d0083 = 0x7f0d0083;
    public static final int res7f0d00b8 = 0x7f0d00b8;
    public static final int res7f0d00ed = 0x7f0d00ed;
    public static final int res7f0d0162 = 0x7f0d0162;
    public static final int res7f0d01a9 = 0x7f0d01a9;
    public static final int res7f0d0027 = 0x7f0d0027;
    public static final int res7f0d0085 = 0x7f0d0085;
    public static final int res7f0d00b9 = 0x7f0d00b9;
    public static final int res7f0d00ee = 0x7f0d00ee;
    public static final int res7f0d0163 = 0x7f0d0163;
    public static final int res7f0d01aa = 0x7f0d01aa;
    public static final int res7f0d0028 = 0x7f0d0028;
    public static final int res7f0d0086 = 0x7f0d0086;
    public static final int res7f0d00ba = 0x7f0d00ba;
    public static final int res7f0d00ef = 0x7f0d00ef;
    public static final int res7f0d0164 = 0x7f0d0164;
    public static final int res7f0d01ab = 0x7f0d01ab;
    public static final int res7f0d0029 = 0x7f0d0029;
    public static final int res7f0d0087 = 0x7f0d0087;
    public static final int res7f0d00bb = 0x7f0d00bb;
    public static final int res7f0d00f0 = 0x7f0d00f0;
    public static final int res7f0d0165 = 0x7f0d0165;
    public static final int res7f0d01ac = 0x7f0d01ac;
    public static final int res7f0d002a = 0x7f0d002a;
    public static final int res7f0d0088 = 0x7f0d0088;
    public static final int res7f0d00bc = 0x7f0d00bc;
    public static final int res7f0d00f1 = 0x7f0d00f1;
    public static final int res7f0d0166 = 0x7f0d0166;
    public static final int res7f0d01ad = 0x7f0d01ad;
    public static final int res7f0d002b = 0x7f0d002b;
    public static final int res7f0d0089 = 0x7f0d0089;
    public static final int res7f0d00bd = 0x7f0d00bd;
    public static final int res7f0d00f2 = 0x7f0d00f2;
    public static final int res7f0d0167 = 0x7f0d0167;
    /**
     * This run skips 0x01ae, going from 0x01ad straight to 0x01af.
     */
    public static final int res7f0d01af = 0x7f0d01af;
    public static final int res7f0d002c = 0x7f0d002c;
    public static final int res7f0d008a = 0x7f0d008a;
    public static final int res7f0d00be = 0x7f0d00be;
    public static final int res7f0d00f4 = 0x7f0d00f4;
    public static final int res7f0d0168 = 0x7f0d0168;
    public static final int res7f0d01b0 = 0x7f0d01b0;
    public static final int res7f0d002d = 0x7f0d002d;
    public static final int res7f0d008b = 0x7f0d008b;
    public static final int res7f0d00bf = 0x7f0d00bf;
    public static final int res7f0d00f5 = 0x7f0d00f5;
    public static final int res7f0d0169 = 0x7f0d0169;
    public static final int res7f0d01b1 = 0x7f0d01b1;
    public static final int res7f0d002e = 0x7f0d002e;
    public static final int res7f0d008c = 0x7f0d008c;
    public static final int res7f0d00c0 = 0x7f0d00c0;
    public static final int res7f0d00f6 = 0x7f0d00f6;
    public static final int res7f0d016a = 0x7f0d016a;
    public static final int res7f0d01b2 = 0x7f0d01b2;
    public static final int res7f0d002f = 0x7f0d002f;
    public static final int res7f0d008d = 0x7f0d008d;
    public static final int res7f0d00c1 = 0x7f0d00c1;
    public static final int res7f0d00f9 = 0x7f0d00f9;
    public static final int res7f0d016b = 0x7f0d016b;
    public static final int res7f0d01b4 = 0x7f0d01b4;
    /**
     * The high byte 0x7f keeps the sign bit clear, so each id is positive; this one, 0x7f0d0030,
     * is 2131558448.
     */
    public static final int res7f0d0030 = 0x7f0d0030;
    public static final int res7f0d008e = 0x7f0d008e;
    public static final int res7f0d00c2 = 0x7f0d00c2;
    public static final int res7f0d00fa = 0x7f0d00fa;
    public static final int res7f0d016c = 0x7f0d016c;
    public static final int res7f0d01b5 = 0x7f0d01b5;
    /**
     * The lowest run goes from 0x0030 to 0x0032, so 0x7f0d0031 has no field.
     */
    public static final int res7f0d0032 = 0x7f0d0032;
    public static final int res7f0d008f = 0x7f0d008f;
    public static final int res7f0d00c3 = 0x7f0d00c3;
    public static final int res7f0d00fb = 0x7f0d00fb;
    public static final int res7f0d016d = 0x7f0d016d;
    public static final int res7f0d01b6 = 0x7f0d01b6;
    public static final int res7f0d0033 = 0x7f0d0033;
    public static final int res7f0d0090 = 0x7f0d0090;
    public static final int res7f0d00c4 = 0x7f0d00c4;
    public static final int res7f0d00fc = 0x7f0d00fc;
    public static final int res7f0d016e = 0x7f0d016e;
    public static final int res7f0d01b7 = 0x7f0d01b7;
    public static final int res7f0d0034 = 0x7f0d0034;
    public static final int res7f0d0091 = 0x7f0d0091;
    public static final int res7f0d00c5 = 0x7f0d00c5;
    public static final int res7f0d00fd = 0x7f0d00fd;
    public static final int res7f0d016f = 0x7f0d016f;
    public static final int res7f0d01b8 = 0x7f0d01b8;
    public static final int res7f0d0035 = 0x7f0d0035;
    /**
     * Values here always carry type byte 0x0d and those in ResourceIds08 always carry 0x08, so
     * 0x7f0d0092 can never equal any id of that class, even one with the same low half, such as
     * 0x7f080092.
     */
    public static final int res7f0d0092 = 0x7f0d0092;
    public static final int res7f0d00c7 = 0x7f0d00c7;
    public static final int res7f0d00fe = 0x7f0d00fe;
    public static final int res7f0d0170 = 0x7f0d0170;
    public static final int res7f0d01b9 = 0x7f0d01b9;
    public static final int res7f0d0036 = 0x7f0d0036;
    public static final int res7f0d0093 = 0x7f0d0093;
    public static final int res7f0d00c8 = 0x7f0d00c8;
    public static final int res7f0d00ff = 0x7f0d00ff;
    public static final int res7f0d0171 = 0x7f0d0171;
    /**
     * This is the last of the 298 fields. A new field needs a name not already used, which the
     * compiler enforces, and a value spelling the same hex digits, which it does not check.
     * Keeping the two in step is what keeps the ids free of duplicates.
     */
    public static final int res7f0d01bb = 0x7f0d01bb;
}
