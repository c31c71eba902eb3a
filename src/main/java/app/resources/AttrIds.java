/*
 * Holds fixed tables of Android resource ids, grouped into int arrays, and int constants that each
 * give the zero-based position of one id inside one array. The text before a constant's underscore
 * names the array it indexes, and its value is the slot: attrsAndroid0176Count3_attr014b = 0x02
 * selects 0x7f03014b, the third entry of attrsAndroid0176Count3. Arrays and constants are linked
 * only by that naming and by array order, so changing an array's contents or order means
 * renumbering every constant that points into it. All values are literals; nothing is computed.
 */
package app.resources;

// Attribute id arrays are named after their first attribute and their length;
// each index constant is named after its array and the attribute it points to.
public final class AttrIds
{
	/**
	 * Values are hexadecimal slots, so 0x05 here picks the sixth entry of attrs0031Count6, which
	 * is 0x7f0301df.
	 */
	public static final int attrs0031Count6_attr01df = 0x05;
	/**
	 * The part after the underscore gives the low hex digits of the target id. An android word
	 * marks a 0x0101xxxx entry and attr marks a 0x7f03xxxx entry, so android00af at slot 0 is
	 * 0x010100af in attrsAndroid00afCount9.
	 */
	public static final int attrsAndroid00afCount9_android00af = 0x00;
	/**
	 * These are compile-time constants, so Java copies their values into the code that uses them,
	 * and every class reading a changed slot number must be recompiled.
	 */
	public static final int attrsAndroid0176Count3_android0176 = 0x00;
	/**
	 * Slot 0x07 of attrsAndroid0095Count13: 0x01010095, 0x01010096, 0x01010097, 0x01010098,
	 * 0x0101009a, 0x0101009b and 0x01010161 fill slots 0 to 6, which leaves 0x01010162 at slot 7.
	 * The ids are not contiguous, so a slot cannot be found by subtracting the first id.
	 */
	public static final int attrsAndroid0095Count13_android0162 = 0x07;
	public static final int attrsAndroid00afCount9_android00c4 = 0x01;
	/**
	 * One array can mix framework and app ids: attrsAndroid0176Count3 holds 0x01010176 and
	 * 0x010102c9, then 0x7f03014b at slot 2. In Android resource ids the top byte is the package,
	 * 0x01 for the platform framework and 0x7f for the app.
	 */
	public static final int attrsAndroid0176Count3_attr014b = 0x02;
	public static final int attrsAndroid0095Count13_android0163 = 0x08;
	public static final int attrs00d1Count2_attr00d1 = 0x00;
	public static final int attrsAndroid00afCount9_android0126 = 0x02;
	public static final int attrsAndroid0095Count13_android0164 = 0x09;
	public static final int attrs00d1Count2_attr0110 = 0x01;
	public static final int attrsAndroid00afCount9_android0127 = 0x03;
	public static final int attrs014cCount2_attr014c = 0x00;
	public static final int attrsAndroid0095Count13_android03ac = 0x0a;
	public static final int attrsAndroid00afCount9_android0128 = 0x04;
	public static final int attrs014cCount2_attr014f = 0x01;
	/**
	 * Suffixes repeat across arrays: 0x7f0300e8 is slot 0x0b (11) of attrsAndroid0095Count13 but
	 * slot 7 of attrsAndroid0034Count11, so the prefix, not the suffix, decides which array a
	 * value indexes.
	 */
	public static final int attrsAndroid0095Count13_attr00e8 = 0x0b;
	public static final int attrsAndroid011cCount6_android011c = 0x00;
	public static final int attrsAndroid00afCount9_attr00c1 = 0x05;
	public static final int attrsAndroid0095Count13_attr01b0 = 0x0c;
	public static final int attrsAndroid011cCount6_android0194 = 0x01;
	public static final int attrsAndroid00afCount9_attr00c3 = 0x06;
	public static final int attrsAndroid00daCount17_android00da = 0x00;
	public static final int attrsAndroid011cCount6_android0195 = 0x02;
	public static final int attrsAndroid00afCount9_attr0143 = 0x07;
	public static final int attrsAndroid00daCount17_android011f = 0x01;
	/**
	 * attrsAndroid00afCount29 and attrsAndroid00afCount9 both start with 0x010100af, so only the
	 * Count part of the name tells the two arrays, and their constants, apart.
	 */
	public static final int attrsAndroid00afCount29_android00af = 0x00;
	public static final int attrsAndroid011cCount6_android0196 = 0x03;
	public static final int attrsAndroid00afCount9_attr0172 = 0x08;
	public static final int attrsAndroid00daCount17_android0220 = 0x02;
	/**
	 * Slot 2 rather than 1, because 0x01010140 occupies slot 1 of attrsAndroid00afCount29 and
	 * 0x7f030051 follows it.
	 */
	public static final int attrsAndroid00afCount29_attr0051 = 0x02;
	public static final int attrsAndroid011cCount6_android030c = 0x04;
	public static final int attrsAndroid00daCount17_android0264 = 0x03;
	public static final int attrsAndroid00afCount29_attr0081 = 0x03;
	public static final int attrsAndroid011cCount6_android030d = 0x05;
	public static final int attrsAndroid00b3Count4_android00b3 = 0x00;
	public static final int attrsAndroid00daCount17_attr0079 = 0x04;
	public static final int attrsAndroid00afCount29_attr0082 = 0x04;
	/**
	 * 0x03 skips slots 1 and 2 of attrsAndroid00b3Count4, which hold 0x010100f4 and 0x010100f5.
	 */
	public static final int attrsAndroid00b3Count4_android0181 = 0x03;
	public static final int attrsAndroid00daCount17_attr009e = 0x05;
	public static final int attrsAndroid00afCount29_attr00a0 = 0x05;
	public static final int attrsAndroid00d0Count2_android00d0 = 0x00;
	public static final int attrsAndroid00daCount17_attr00bc = 0x06;
	public static final int attrsAndroid00afCount29_attr00a1 = 0x06;
	public static final int attrsAndroid00d0Count2_android0199 = 0x01;
	public static final int attrsAndroid02acCount2_android02ac = 0x00;
	public static final int attrsAndroid00daCount17_attr00f4 = 0x07;
	public static final int attrsAndroid00afCount29_attr00a2 = 0x07;
	public static final int attrsAndroid02acCount2_android02ad = 0x01;
	public static final int attrsAndroid00daCount17_attr010b = 0x08;
	public static final int attrsAndroid00afCount29_attr00a3 = 0x08;
	/**
	 * 0x01010199 is slot 0 here but slot 1 of attrsAndroid00d0Count2
	 * (attrsAndroid00d0Count2_android0199), so a slot number only has meaning together with its
	 * array.
	 */
	public static final int attrsAndroid0199Count4_android0199 = 0x00;
	public static final int attrsAndroid00daCount17_attr0122 = 0x09;
	public static final int attrsAndroid00afCount29_attr00a4 = 0x09;
	public static final int attrsAndroid0199Count4_android0449 = 0x01;
	public static final int attrsAndroid000eCount6_android000e = 0x00;
	public static final int attrsAndroid00daCount17_attr015f = 0x0a;
	public static final int attrsAndroid00afCount29_attr00a5 = 0x0a;
	public static final int attrsAndroid0199Count4_android044a = 0x02;
	public static final int attrsAndroid000eCount6_android00d0 = 0x01;
	public static final int attrsAndroid00daCount17_attr0160 = 0x0b;
	public static final int attrsAndroid00afCount29_attr013c = 0x0b;
	public static final int attrsAndroid0199Count4_android044b = 0x03;
	public static final int attrsAndroid000eCount6_android0194 = 0x02;
	public static final int attrsAndroid00daCount17_attr016b = 0x0c;
	public static final int attrsAndroid00afCount29_attr013d = 0x0c;
	public static final int attrsAndroid000eCount6_android01de = 0x03;
	public static final int attrsAndroid00daCount17_attr016c = 0x0d;
	public static final int attrsAndroid00afCount29_attr0141 = 0x0d;
	public static final int attrsAndroid0119Count4_attr0180 = 0x01;
	public static final int attrsAndroid000eCount6_android01df = 0x04;
	public static final int attrsAndroid00daCount17_attr018c = 0x0e;
	public static final int attrsAndroid00afCount29_attr0146 = 0x0e;
	public static final int attrsAndroid0119Count4_attr01d3 = 0x02;
	public static final int attrsAndroid000eCount6_android01e0 = 0x05;
	public static final int attrsAndroid00daCount17_attr0191 = 0x0f;
	public static final int attrsAndroid00afCount29_attr0147 = 0x0f;
	public static final int attrsAndroid0119Count4_attr01d4 = 0x03;
	public static final int attrsAndroid00daCount17_attr01ec = 0x10;
	public static final int attrsAndroid00afCount29_attr0159 = 0x10;
	/**
	 * In attrsAndroid0002Count23, slots 0 to 12 hold 0x0101xxxx ids and slots 13 to 22 hold
	 * 0x7f03xxxx ids, which matches the android and attr suffixes of its constants.
	 */
	public static final int attrsAndroid0002Count23_android0002 = 0x00;
	public static final int attrsAndroid00afCount29_attr018d = 0x11;
	public static final int attrsAndroid0142Count4_android0142 = 0x00;
	public static final int attrsAndroid0002Count23_android000e = 0x01;
	public static final int attrsAndroid00b2Count5_android00b2 = 0x00;
	public static final int attrsAndroid00afCount29_attr018e = 0x12;
	public static final int attrsAndroid0142Count4_attr01d0 = 0x01;
	public static final int attrsAndroid0002Count23_android00d0 = 0x02;
	public static final int attrsAndroid00b2Count5_android0176 = 0x01;
	public static final int attrsAndroid00afCount29_attr018f = 0x13;
	public static final int attrsAndroid0142Count4_attr01d1 = 0x02;
	public static final int attrsAndroid0002Count23_android0106 = 0x03;
	public static final int attrsAndroid00b2Count5_android017b = 0x02;
	public static final int attrsAndroid00afCount29_attr01d5 = 0x14;
	/**
	 * attrs0031Count29 holds only app ids. Its first entries, 0x7f030031 to 0x7f030033, are
	 * consecutive, but slot 3 jumps to 0x7f0300a0, so a gap in the ids never means a gap in the
	 * slots.
	 */
	public static final int attrs0031Count29_attr0031 = 0x00;
	public static final int attrsAndroid0142Count4_attr01d2 = 0x03;
	public static final int attrsAndroid0002Count23_android0194 = 0x04;
	public static final int attrsAndroid00b2Count5_android0262 = 0x03;
	public static final int attrsAndroid00afCount29_attr01d7 = 0x15;
	public static final int attrs0031Count29_attr0032 = 0x01;
	public static final int attrsAndroid0002Count23_android01de = 0x05;
	public static final int attrsAndroid00b2Count5_attr0159 = 0x04;
	public static final int attrsAndroid00afCount29_attr01d8 = 0x16;
	public static final int attrs0031Count29_attr0033 = 0x02;
	public static final int attrsAndroid0034Count7_android0034 = 0x00;
	public static final int attrsAndroid0002Count23_android01df = 0x06;
	public static final int attrsAndroid00afCount29_attr01d9 = 0x17;
	public static final int attrs0031Count29_attr00a0 = 0x03;
	public static final int attrsAndroid0034Count7_android016d = 0x01;
	public static final int attrsAndroid0002Count23_android01e1 = 0x07;
	public static final int attrsAndroid0124Count14_android0124 = 0x00;
	public static final int attrsAndroid00afCount29_attr01da = 0x18;
	/**
	 * After 0x7f0300a0 at slot 3 come 0x7f0300a1, 0x7f0300a2 and 0x7f0300a3 at slots 4 to 6, which
	 * puts 0x7f0300a4 at slot 7.
	 */
	public static final int attrs0031Count29_attr00a4 = 0x07;
	public static final int attrsAndroid0034Count7_android016e = 0x02;
	public static final int attrsAndroid0002Count23_android01e2 = 0x08;
	public static final int attrsAndroid0124Count14_android0125 = 0x01;
	public static final int attrsAndroid00afCount29_attr01db = 0x19;
	public static final int attrs0031Count29_attr00bb = 0x09;
	public static final int attrsAndroid0034Count7_android016f = 0x03;
	public static final int attrsAndroid0002Count23_android01e3 = 0x09;
	public static final int attrsAndroid0124Count14_android0142 = 0x02;
	public static final int attrsAndroid00afCount29_attr01dc = 0x1a;
	public static final int attrs0031Count29_attr00c0 = 0x0a;
	public static final int attrsAndroid0034Count7_android0170 = 0x04;
	public static final int attrsAndroid0002Count23_android01e4 = 0x0a;
	public static final int attrsAndroid0124Count14_attr0174 = 0x03;
	public static final int attrsAndroid00afCount29_attr01dd = 0x1b;
	public static final int attrs0031Count29_attr00f6 = 0x0d;
	public static final int attrsAndroid0034Count7_android0392 = 0x05;
	public static final int attrsAndroid0002Count23_android01e5 = 0x0b;
	public static final int attrsAndroid0124Count14_attr017f = 0x04;
	public static final int attrsAndroid00afCount29_attr01de = 0x1c;
	public static final int attrs0031Count29_attr0100 = 0x0f;
	public static final int attrsAndroid0034Count7_android0393 = 0x06;
	public static final int attrsAndroid0002Count23_android026f = 0x0c;
	public static final int attrsAndroid0124Count14_attr0192 = 0x05;
	public static final int attrs0031Count29_attr0103 = 0x11;
	public static final int attrsAndroid0002Count23_attr000d = 0x0d;
	public static final int attrsAndroid0124Count14_attr0193 = 0x06;
	public static final int attrsAndroid0000Count5_android0000 = 0x00;
	public static final int attrs0031Count29_attr013c = 0x14;
	public static final int attrsAndroid0034Count11_attr002c = 0x01;
	public static final int attrsAndroid0002Count23_attr001f = 0x0e;
	public static final int attrsAndroid0124Count14_attr0195 = 0x07;
	/**
	 * 0x04 is the last slot of the five-entry attrsAndroid0000Count5, which ends with 0x7f0301cb.
	 */
	public static final int attrsAndroid0000Count5_attr01cb = 0x04;
	public static final int attrs0031Count29_attr0159 = 0x16;
	public static final int attrsAndroid0034Count11_attr002d = 0x02;
	public static final int attrsAndroid0002Count23_attr0020 = 0x0f;
	public static final int attrsAndroid0124Count14_attr01cd = 0x08;
	public static final int attrs0031Count29_attr018d = 0x19;
	public static final int attrsAndroid0034Count11_attr002e = 0x03;
	public static final int attrsAndroid0002Count23_attr0028 = 0x10;
	public static final int attrsAndroid0124Count14_attr01ce = 0x09;
	public static final int attrsAndroid00d4Count3_android00d4 = 0x00;
	public static final int attrs0031Count29_attr0190 = 0x1a;
	public static final int attrsAndroid0034Count11_attr002f = 0x04;
	public static final int attrsAndroid0002Count23_attr009f = 0x11;
	public static final int attrsAndroid0124Count14_attr01cf = 0x0a;
	public static final int attrsAndroid00d4Count3_attr0034 = 0x01;
	public static final int attrs0031Count29_attr01d5 = 0x1b;
	public static final int attrsAndroid0034Count11_attr0030 = 0x05;
	public static final int attrsAndroid0002Count23_attr0109 = 0x12;
	public static final int attrsAndroid0124Count14_attr01e6 = 0x0b;
	public static final int attrsAndroid00d4Count3_attr0035 = 0x02;
	/**
	 * 0x1c is 28, the last valid slot of the 29-entry attrs0031Count29. Every slot constant must
	 * stay below its array's length, or reading the array throws ArrayIndexOutOfBoundsException.
	 */
	public static final int attrs0031Count29_attr01df = 0x1c;
	public static final int attrsAndroid0034Count11_attr00e5 = 0x06;
	public static final int attrsAndroid0002Count23_attr010a = 0x13;
	public static final int attrsAndroid0124Count14_attr01e7 = 0x0c;
	/**
	 * 0x08 for attr0121 because slot 7 of attrsAndroid0034Count11 holds 0x7f0300e8.
	 */
	public static final int attrsAndroid0034Count11_attr0121 = 0x08;
	public static final int attrsAndroid0002Count23_attr014a = 0x14;
	public static final int attrsAndroid0124Count14_attr01e8 = 0x0d;
	public static final int attrsAndroid00d0Count3_android00d0 = 0x00;
	/**
	 * A single-entry array such as attrsAndroid00b3Count1 has slot 0 as its only valid index.
	 */
	public static final int attrsAndroid00b3Count1_android00b3 = 0x00;
	public static final int attrsAndroid0034Count11_attr012f = 0x09;
	public static final int attrsAndroid0002Count23_attr0171 = 0x15;
	public static final int attrsAndroid00d0Count3_android00f2 = 0x01;
	/**
	 * android01e5 (slot 11) and attr01e5 (slot 22) in the same array differ only in the package
	 * byte, 0x010101e5 against 0x7f0301e5, so the suffix has to keep the android or attr word.
	 */
	public static final int attrsAndroid0002Count23_attr01e5 = 0x16;
	public static final int attrsAndroid0095Count13_android0095 = 0x00;
	public static final int attrsAndroid00d0Count3_android00f3 = 0x02;
	public static final int attrsAndroid013fCount1_android013f = 0x00;
	public static final int attrs0026Count1_attr0026 = 0x00;
	public static final int attrsAndroid0095Count13_android0096 = 0x01;
	public static final int attrsAndroid00aeCount9_android012c = 0x01;
	public static final int attrsAndroid0095Count13_android0097 = 0x02;
	public static final int attrs0031Count6_attr0031 = 0x00;
	public static final int attrsAndroid0107Count3_android0107 = 0x00;
	public static final int attrsAndroid00aeCount9_android0130 = 0x05;
	public static final int attrsAndroid0095Count13_android0098 = 0x03;
	public static final int attrs0031Count6_attr0080 = 0x02;
	public static final int attrsAndroid0107Count3_attr0057 = 0x01;
	public static final int attrsAndroid00aeCount9_attr015b = 0x07;
	public static final int attrsAndroid0095Count13_android009a = 0x04;
	public static final int attrs0031Count6_attr00f6 = 0x03;
	public static final int attrsAndroid0107Count3_attr0058 = 0x02;
	public static final int attrsAndroid00aeCount9_attr018b = 0x08;
	public static final int attrsAndroid0095Count13_android009b = 0x05;
	public static final int attrs0031Count6_attr0190 = 0x04;
	public static final int attrsAndroid0095Count13_android0161 = 0x06;
	/**
	 * Every array lists its ids in ascending numeric order, which puts all 0x0101xxxx framework
	 * ids before the 0x7f03xxxx app ids. Inserting an id anywhere but the end shifts every later
	 * slot, and each index constant for those slots must then go up by one.
	 */
	public static final int[] attrs0031Count29 = new int[] {
			0x7f030031, 0x7f030032, 0x7f030033, 0x7f0300a0, 0x7f0300a1, 0x7f0300a2, 0x7f0300a3, 0x7f0300a4,
			0x7f0300a5, 0x7f0300bb, 0x7f0300c0, 0x7f0300c1, 0x7f0300cc, 0x7f0300f6, 0x7f0300fb, 0x7f030100,
			0x7f030101, 0x7f030103, 0x7f03010f, 0x7f030119, 0x7f03013c, 0x7f030148, 0x7f030159, 0x7f03015d,
			0x7f03015e, 0x7f03018d, 0x7f030190, 0x7f0301d5, 0x7f0301df
	};
	public static final int[] attrsAndroid00b3Count1 = new int[] { 0x010100b3 };
	public static final int[] attrsAndroid013fCount1 = new int[] { 0x0101013f };
	/**
	 * attrs0031Count6 reuses ids from attrs0031Count29 at other positions: 0x7f0301df is slot 5
	 * here and slot 28 there.
	 */
	public static final int[] attrs0031Count6 = new int[] { 0x7f030031, 0x7f030032, 0x7f030080, 0x7f0300f6, 0x7f030190, 0x7f0301df };
	public static final int[] attrs00d1Count2 = new int[] { 0x7f0300d1, 0x7f030110 };
	public static final int[] attrsAndroid011cCount6 = new int[] { 0x0101011c, 0x01010194, 0x01010195, 0x01010196, 0x0101030c, 0x0101030d };
	public static final int[] attrsAndroid00d0Count2 = new int[] { 0x010100d0, 0x01010199 };
	/**
	 * 0x01010449 to 0x0101044b are consecutive, so slots 1 to 3 rise by one along with the low
	 * digits.
	 */
	public static final int[] attrsAndroid0199Count4 = new int[] { 0x01010199, 0x01010449, 0x0101044a, 0x0101044b };
	public static final int[] attrsAndroid0119Count4 = new int[] { 0x01010119, 0x7f030180, 0x7f0301d3, 0x7f0301d4 };
	public static final int[] attrsAndroid0142Count4 = new int[] { 0x01010142, 0x7f0301d0, 0x7f0301d1, 0x7f0301d2 };
	/**
	 * attrsAndroid0034Count7 and attrsAndroid0034Count11 share only their first id, 0x01010034;
	 * Count7 goes on with framework ids and Count11 with app ids.
	 */
	public static final int[] attrsAndroid0034Count7 = new int[] { 0x01010034, 0x0101016d, 0x0101016e, 0x0101016f, 0x01010170, 0x01010392, 0x01010393 };
	public static final int[] attrsAndroid0034Count11 = new int[] {
			0x01010034, 0x7f03002c, 0x7f03002d, 0x7f03002e, 0x7f03002f, 0x7f030030, 0x7f0300e5, 0x7f0300e8,
			0x7f030121, 0x7f03012f, 0x7f0301b0
	};
	public static final int[] attrs0026Count1 = new int[] { 0x7f030026 };
	public static final int[] attrsAndroid0107Count3 = new int[] { 0x01010107, 0x7f030057, 0x7f030058 };
	public static final int[] attrsAndroid00afCount9 = new int[] { 0x010100af, 0x010100c4, 0x01010126, 0x01010127, 0x01010128, 0x7f0300c1, 0x7f0300c3, 0x7f030143, 0x7f030172 };
	public static final int[] attrsAndroid00b3Count4 = new int[] { 0x010100b3, 0x010100f4, 0x010100f5, 0x01010181 };
	public static final int[] attrsAndroid02acCount2 = new int[] { 0x010102ac, 0x010102ad };
	/**
	 * 0x010100d0 is slot 1 here, slot 2 in attrsAndroid0002Count23 and slot 0 in
	 * attrsAndroid00d0Count2 and attrsAndroid00d0Count3, and each of these is reached through its
	 * own constant.
	 */
	public static final int[] attrsAndroid000eCount6 = new int[] { 0x0101000e, 0x010100d0, 0x01010194, 0x010101de, 0x010101df, 0x010101e0 };
	public static final int[] attrsAndroid0002Count23 = new int[] {
			0x01010002, 0x0101000e, 0x010100d0, 0x01010106, 0x01010194, 0x010101de, 0x010101df, 0x010101e1, 0x010101e2,
			0x010101e3, 0x010101e4, 0x010101e5, 0x0101026f, 0x7f03000d, 0x7f03001f, 0x7f030020, 0x7f030028, 0x7f03009f,
			0x7f030109, 0x7f03010a, 0x7f03014a, 0x7f030171, 0x7f0301e5
	};
	/**
	 * The two app ids close the array at slots 7 and 8, which matches
	 * attrsAndroid00aeCount9_attr015b = 0x07 and attrsAndroid00aeCount9_attr018b = 0x08.
	 */
	public static final int[] attrsAndroid00aeCount9 = new int[] {
			0x010100ae, 0x0101012c, 0x0101012d, 0x0101012e, 0x0101012f, 0x01010130, 0x01010131, 0x7f03015b,
			0x7f03018b
	};
	public static final int[] attrsAndroid0176Count3 = new int[] { 0x01010176, 0x010102c9, 0x7f03014b };
	public static final int[] attrs014cCount2 = new int[] { 0x7f03014c, 0x7f03014f };
	/**
	 * 17 entries, slots 0 to 0x10. The four framework ids come first, so attr0079 is slot 4.
	 */
	public static final int[] attrsAndroid00daCount17 = new int[] {
			0x010100da, 0x0101011f, 0x01010220, 0x01010264, 0x7f030079, 0x7f03009e, 0x7f0300bc, 0x7f0300f4,
			0x7f03010b, 0x7f030122, 0x7f03015f, 0x7f030160, 0x7f03016b, 0x7f03016c, 0x7f03018c, 0x7f030191, 0x7f0301ec
	};
	public static final int[] attrsAndroid00b2Count5 = new int[] { 0x010100b2, 0x01010176, 0x0101017b, 0x01010262, 0x7f030159 };
	/**
	 * 0x01010142 is slot 2 here, while attrsAndroid0142Count4 has it at slot 0.
	 */
	public static final int[] attrsAndroid0124Count14 = new int[] {
			0x01010124, 0x01010125, 0x01010142, 0x7f030174, 0x7f03017f, 0x7f030192, 0x7f030193, 0x7f030195,
			0x7f0301cd, 0x7f0301ce, 0x7f0301cf, 0x7f0301e6, 0x7f0301e7, 0x7f0301e8
	};
	/**
	 * Eleven framework ids come first, then the app ids 0x7f0300e8 and 0x7f0301b0 at slots 11 and
	 * 12.
	 */
	public static final int[] attrsAndroid0095Count13 = new int[] {
			0x01010095, 0x01010096, 0x01010097, 0x01010098, 0x0101009a, 0x0101009b, 0x01010161, 0x01010162, 0x01010163,
			0x01010164, 0x010103ac, 0x7f0300e8, 0x7f0301b0
	};
	/**
	 * The largest slot here is 28, written 0x1c in attrsAndroid00afCount29_attr01de.
	 */
	public static final int[] attrsAndroid00afCount29 = new int[] {
			0x010100af, 0x01010140, 0x7f030051, 0x7f030081, 0x7f030082, 0x7f0300a0, 0x7f0300a1, 0x7f0300a2,
			0x7f0300a3, 0x7f0300a4, 0x7f0300a5, 0x7f03013c, 0x7f03013d, 0x7f030141, 0x7f030146, 0x7f030147,
			0x7f030159, 0x7f03018d, 0x7f03018e, 0x7f03018f, 0x7f0301d5, 0x7f0301d7, 0x7f0301d8, 0x7f0301d9, 0x7f0301da,
			0x7f0301db, 0x7f0301dc, 0x7f0301dd, 0x7f0301de
	};
	public static final int[] attrsAndroid0000Count5 = new int[] { 0x01010000, 0x010100da, 0x7f03014d, 0x7f03014e, 0x7f0301cb };
	public static final int[] attrsAndroid00d4Count3 = new int[] { 0x010100d4, 0x7f030034, 0x7f030035 };
	/**
	 * Both start with 0x010100d0, but slot 1 is 0x010100f2 here and 0x01010199 in
	 * attrsAndroid00d0Count2, so the constants of one array cannot index the other.
	 */
	public static final int[] attrsAndroid00d0Count3 = new int[] { 0x010100d0, 0x010100f2, 0x010100f3 };
}
