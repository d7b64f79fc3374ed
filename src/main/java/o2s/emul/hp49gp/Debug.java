/*
 * Turns Saturn machine code, read one nibble at a time through Saturn.read, into assembler text
 * for a debugger. desass points the shared cursor __d_pc at an address, reads the first nibble and
 * hands off to a tree of desass_0x… helpers. Each helper reads more nibbles through fetch_des and
 * returns the mnemonic with its field, count or address text. When desass returns, the cursor sits
 * just past the decoded instruction, and debug_desass uses that to measure the instruction and
 * print its raw nibbles. Because every decode moves the one static cursor, two decodes must not
 * run at the same time.
 */
package o2s.emul.hp49gp;

import android.content.Context;
import android.view.View;

/**
 * An Android View whose only instance code is the constructor; all the decoding is static and
 * needs no instance.
 */
class Debug extends View
{
	private static final String	__D_TAG	= "HP49+Debug";

	public static boolean	__sst;
	public static boolean	__cont	= true;

	/*---------------------------------------------------------
	  --- Disassembler Code -----------------------------------
	  --------------------------------------------------------*/

	private static final String[]	__hex	= { "0", "1", "2", "3", "4",
														"5", "6", "7", "8", "9",
														"A", "B", "C", "D", "E",
														"F"	 };

	/**
	 * Read cursor for the decoder, as a nibble address. desass sets it, each fetch_des moves it up
	 * by one, and debug_desass reads it afterwards to learn how many nibbles were used.
	 */
	private static int				__d_pc	= 0;

	/**
	 * Returns the nibble at the cursor, then moves the cursor on by one. Java evaluates operands
	 * left to right, so in an expression like fetch_des() | (fetch_des() << 4) the first nibble
	 * read becomes the low digit.
	 */
	private static byte fetch_des()
	{
		return Saturn.read(__d_pc++);
	}

	/**
	 * Used after the prefix 0 E. The field selector comes before the operation nibble, so the
	 * reads must stay in this order. For example, nibbles 0 E F 0 give fs=F and op=0, which prints
	 * "A=A&B A".
	 */
	private static String desass_0x0EX()
	{
		byte fs = fetch_des();
		switch (fetch_des())
		{
		    case 0x0:
			    return "A=A&B" + desass_fs(fs);
		    case 0x1:
			    return "B=B&C" + desass_fs(fs);
		    case 0x2:
			    return "C=C&A" + desass_fs(fs);
		    case 0x3:
			    return "D=D&C" + desass_fs(fs);
		    case 0x4:
			    return "B=B&A" + desass_fs(fs);
		    case 0x5:
			    return "C=C&B" + desass_fs(fs);
		    case 0x6:
			    return "A=A&C" + desass_fs(fs);
		    case 0x7:
			    return "C=C&D" + desass_fs(fs);
		    case 0x8:
			    return "A=A!B" + desass_fs(fs);
		    case 0x9:
			    return "B=B!C" + desass_fs(fs);
		    case 0xA:
			    return "C=C!A" + desass_fs(fs);
		    case 0xB:
			    return "D=D!C" + desass_fs(fs);
		    case 0xC:
			    return "B=B!A" + desass_fs(fs);
		    case 0xD:
			    return "C=C!B" + desass_fs(fs);
		    case 0xE:
			    return "A=A!C" + desass_fs(fs);
		    case 0xF:
			    return "C=C!D" + desass_fs(fs);
		}
		return "???";
	}

	/**
	 * Turns a count nibble n into " n+1", so 0 shows as " 1" and F as " 16". The fallback after
	 * the switch uses the same formula for values outside 0..F.
	 */
	private static String desass_d(byte b)
	{
		switch (b)
		{
		    case 0x0:
			    return " 1";
		    case 0x1:
			    return " 2";
		    case 0x2:
			    return " 3";
		    case 0x3:
			    return " 4";
		    case 0x4:
			    return " 5";
		    case 0x5:
			    return " 6";
		    case 0x6:
			    return " 7";
		    case 0x7:
			    return " 8";
		    case 0x8:
			    return " 9";
		    case 0x9:
			    return " 10";
		    case 0xA:
			    return " 11";
		    case 0xB:
			    return " 12";
		    case 0xC:
			    return " 13";
		    case 0xD:
			    return " 14";
		    case 0xE:
			    return " 15";
		    case 0xF:
			    return " 16";
		}
		return " " + String.valueOf(b + 1);
	}

	/**
	 * Used after the prefix 1 5. An operation nibble below 8 means the second nibble is a field
	 * code named by desass_fsa. From 8 up it is a count that desass_d shows as one more. For
	 * example, 1 5 0 7 gives "DAT0=A W" and 1 5 8 3 gives "DAT0=A 4".
	 */
	private static String desass_0x15X()
	{
		byte fs = fetch_des();
		byte d = fetch_des();
		switch (fs)
		{
		    case 0x0:
			    return "DAT0=A" + desass_fsa(d);
		    case 0x1:
			    return "DAT1=A" + desass_fsa(d);
		    case 0x2:
			    return "A=DAT0" + desass_fsa(d);
		    case 0x3:
			    return "A=DAT1" + desass_fsa(d);
		    case 0x4:
			    return "DAT0=C" + desass_fsa(d);
		    case 0x5:
			    return "DAT1=C" + desass_fsa(d);
		    case 0x6:
			    return "C=DAT0" + desass_fsa(d);
		    case 0x7:
			    return "C=DAT1" + desass_fsa(d);
		    case 0x8:
			    return "DAT0=A" + desass_d(d);
		    case 0x9:
			    return "DAT1=A" + desass_d(d);
		    case 0xA:
			    return "A=DAT0" + desass_d(d);
		    case 0xB:
			    return "A=DAT1" + desass_d(d);
		    case 0xC:
			    return "DAT0=C" + desass_d(d);
		    case 0xD:
			    return "DAT1=C" + desass_d(d);
		    case 0xE:
			    return "C=DAT0" + desass_d(d);
		    case 0xF:
			    return "C=DAT1" + desass_d(d);
		}
		return "???";
	}

	/**
	 * Used after the prefix 1 4 and reads one nibble. Values 0-7 use field A and 8-F use field B,
	 * with the same eight operations in each half.
	 */
	private static String desass_0x14X()
	{
		switch (fetch_des())
		{
		    case 0x0:
			    return "DAT0=A A";
		    case 0x1:
			    return "DAT1=A A";
		    case 0x2:
			    return "A=DAT0 A";
		    case 0x3:
			    return "A=DAT1 A";
		    case 0x4:
			    return "DAT0=C A";
		    case 0x5:
			    return "DAT1=C A";
		    case 0x6:
			    return "C=DAT0 A";
		    case 0x7:
			    return "C=DAT1 A";
		    case 0x8:
			    return "DAT0=A B";
		    case 0x9:
			    return "DAT1=A B";
		    case 0xA:
			    return "A=DAT0 B";
		    case 0xB:
			    return "A=DAT1 B";
		    case 0xC:
			    return "DAT0=C B";
		    case 0xD:
			    return "DAT1=C B";
		    case 0xE:
			    return "C=DAT0 B";
		    case 0xF:
			    return "C=DAT1 B";
		}
		return "???";
	}

	/**
	 * Reads one nibble and looks it up in a fixed table. Here all sixteen values have a name.
	 */
	private static String desass_0x13X()
	{
		switch (fetch_des())
		{
		    case 0x0:
			    return "D0=A";
		    case 0x1:
			    return "D1=A";
		    case 0x2:
			    return "AD0EX";
		    case 0x3:
			    return "AD1EX";
		    case 0x4:
			    return "D0=C";
		    case 0x5:
			    return "D1=C";
		    case 0x6:
			    return "CD0EX";
		    case 0x7:
			    return "CD1EX";
		    case 0x8:
			    return "D0=AS";
		    case 0x9:
			    return "D1=AS";
		    case 0xA:
			    return "AD0XS";
		    case 0xB:
			    return "AD1XS";
		    case 0xC:
			    return "D0=CS";
		    case 0xD:
			    return "D1=CS";
		    case 0xE:
			    return "CD0XS";
		    case 0xF:
			    return "CD1XS";
		}
		return "???";
	}

	/**
	 * Like the other one-nibble register tables, but 5-7 and D-F have no name and return "???".
	 * The nibble is still used up.
	 */
	private static String desass_0x12X()
	{
		switch (fetch_des())
		{
		    case 0x0:
			    return "AR0EX";
		    case 0x1:
			    return "AR1EX";
		    case 0x2:
			    return "AR2EX";
		    case 0x3:
			    return "AR3EX";
		    case 0x4:
			    return "AR4EX";
		    case 0x5:
			    return "???";
		    case 0x6:
			    return "???";
		    case 0x7:
			    return "???";
		    case 0x8:
			    return "CR0EX";
		    case 0x9:
			    return "CR1EX";
		    case 0xA:
			    return "CR2EX";
		    case 0xB:
			    return "CR3EX";
		    case 0xC:
			    return "CR4EX";
		    case 0xD:
			    return "???";
		    case 0xE:
			    return "???";
		    case 0xF:
			    return "???";
		}
		return "???";
	}

	private static String desass_0x11X()
	{
		switch (fetch_des())
		{
		    case 0x0:
			    return "A=R0";
		    case 0x1:
			    return "A=R1";
		    case 0x2:
			    return "A=R2";
		    case 0x3:
			    return "A=R3";
		    case 0x4:
			    return "A=R4";
		    case 0x5:
			    return "???";
		    case 0x6:
			    return "???";
		    case 0x7:
			    return "???";
		    case 0x8:
			    return "C=R0";
		    case 0x9:
			    return "C=R1";
		    case 0xA:
			    return "C=R2";
		    case 0xB:
			    return "C=R3";
		    case 0xC:
			    return "C=R4";
		    case 0xD:
			    return "???";
		    case 0xE:
			    return "???";
		    case 0xF:
			    return "???";
		}
		return "???";
	}

	private static String desass_0x10X()
	{
		switch (fetch_des())
		{
		    case 0x0:
			    return "R0=A";
		    case 0x1:
			    return "R1=A";
		    case 0x2:
			    return "R2=A";
		    case 0x3:
			    return "R3=A";
		    case 0x4:
			    return "R4=A";
		    case 0x5:
			    return "???";
		    case 0x6:
			    return "???";
		    case 0x7:
			    return "???";
		    case 0x8:
			    return "R0=C";
		    case 0x9:
			    return "R1=C";
		    case 0xA:
			    return "R2=C";
		    case 0xB:
			    return "R3=C";
		    case 0xC:
			    return "R4=C";
		    case 0xD:
			    return "???";
		    case 0xE:
			    return "???";
		    case 0xF:
			    return "???";
		}
		return "???";
	}

	/**
	 * Used after the prefix 1. Cases 6, 7, 8 and C read a nibble n and print n+1, so 1 6 F gives
	 * "D0=D0+ 16". Cases 9/A/B and D/E/F build a 2-, 4- or 5-nibble immediate, low nibble first.
	 */
	private static String desass_0x1X()
	{
		switch (fetch_des())
		{
		    case 0x0:
			    return desass_0x10X();
		    case 0x1:
			    return desass_0x11X();
		    case 0x2:
			    return desass_0x12X();
		    case 0x3:
			    return desass_0x13X();
		    case 0x4:
			    return desass_0x14X();
		    case 0x5:
			    return desass_0x15X();
		    case 0x6:
				return "D0=D0+ " + String.valueOf(fetch_des() + 1);
		    case 0x7:
				return "D1=D1+ " + String.valueOf(fetch_des() + 1);
		    case 0x8:
				return "D0=D0- " + String.valueOf(fetch_des() + 1);
		    case 0x9:
				// For example, nibbles 1 9 3 A read 3 and then A, giving 0x03 | 0xA0 = 0xA3 and
				// "D0=(2) #A3".
				return String.format("D0=(2) #%02X",
						(fetch_des() | (fetch_des() << 4)));
		    case 0xA:
				return String.format(
						"D0=(4) #%04X",
						(fetch_des() | (fetch_des() << 4)
								| (fetch_des() << 8) | (fetch_des() << 12)));
		    case 0xB:
				return String.format(
						"D0=(5) #%05X",
						(fetch_des() | (fetch_des() << 4)
								| (fetch_des() << 8) | (fetch_des() << 12) | (fetch_des() << 16)));
		    case 0xC:
				return "D1=D1- " + String.valueOf(fetch_des() + 1);
		    case 0xD:
				return String.format("D1=(2) #%02X",
						(fetch_des() | (fetch_des() << 4)));
		    case 0xE:
				return String.format(
						"D1=(4) #%04X",
						(fetch_des() | (fetch_des() << 4)
								| (fetch_des() << 8) | (fetch_des() << 12)));
		    case 0xF:
				return String.format(
						"D1=(5) #%05X",
						(fetch_des() | (fetch_des() << 4)
								| (fetch_des() << 8) | (fetch_des() << 12) | (fetch_des() << 16)));
		}
		return "???";
	}

	/**
	 * Used after the prefix 8 0 8. "RSI" needs a 0 nibble to follow; any other value gives "???",
	 * but that nibble is still used up. Cases 4-B read a bit number and print it in decimal.
	 */
	private static String desass_0x808X()
	{
		byte i;
		byte len;
		switch (fetch_des())
		{
		    case 0x0:
			    return "INTON";
		    case 0x1:
				if (fetch_des() == 0)
					return "RSI";
			    return "???";
		    case 0x2:
				// LA(len) #m; the first nibble read is the last digit shown
				len = (byte) (fetch_des() + 1);
				String data = "";
				// The loop reads len nibbles, from 1 to 16. For example, 8 0 8 2 1 5 7 gives len 2
				// and builds "5", then "75", which prints as "LA(2) #75". Each nibble indexes
				// __hex, so it must be in 0..15.
				for (i = len; i > 0; --i)
				{
					data = __hex[fetch_des()] + data;
				}
				return String.format("LA(%d) #%s", len, data);
		    case 0x3:
			    return "BUSCB";
		    case 0x4:
				return "ABIT=0 " + fetch_des();
		    case 0x5:
				return "ABIT=1 " + fetch_des();
		    case 0x6:
				return "?ABIT=0 " + fetch_des();
		    case 0x7:
				return "?ABIT=1 " + fetch_des();
		    case 0x8:
				return "CBIT=0 " + fetch_des();
		    case 0x9:
				return "CBIT=1 " + fetch_des();
		    case 0xA:
				return "?CBIT=0 " + fetch_des();
		    case 0xB:
				return "?CBIT=1 " + fetch_des();
		    case 0xC:
			    return "PC=(A)";
		    case 0xD:
			    return "BUSCD";
		    case 0xE:
			    return "PC=(C)";
		    case 0xF:
			    return "INTOFF";
		}
		return "???";
	}

	/**
	 * Used after the prefix 8 0. Most values are fixed mnemonics. C, D and F read one more nibble
	 * and print it in decimal, and 8 passes on to the 8 0 8 table.
	 */
	private static String desass_0x80X()
	{
		switch (fetch_des())
		{
		    case 0x0:
			    return "OUT=CS";
		    case 0x1:
			    return "OUT=C";
		    case 0x2:
			    return "A=IN";
		    case 0x3:
			    return "C=IN";
		    case 0x4:
			    return "UNCNFG";
		    case 0x5:
			    return "CONFIG";
		    case 0x6:
			    return "C=ID";
		    case 0x7:
			    return "SHUTDN";
		    case 0x8:
			    return desass_0x808X();
		    case 0x9:
				return "C+P+1";
		    case 0xA:
			    return "RESET";
		    case 0xB:
			    return "BUSCC";
		    case 0xC:
				return "C=P " + fetch_des();
		    case 0xD:
				return "P=C " + fetch_des();
		    case 0xE:
			    return "SREQ";
		    case 0xF:
				return "CPEX " + fetch_des();
		}
		return "???";
	}

	/**
	 * Reads one mask nibble. Masks 1, 2, 4 and 8 have flag names and the other values print as a
	 * numbered test.
	 */
	private static String desass_0x83X()
	{
		switch (fetch_des())
		{
		    case 0x0:
			    return "?HST=0 0";
		    case 0x1:
			    return "?XM=0";
		    case 0x2:
			    return "?SB=0";
		    case 0x3:
			    return "?HST=0 3";
		    case 0x4:
			    return "?SR=0";
		    case 0x5:
			    return "?HST=0 5";
		    case 0x6:
			    return "?HST=0 6";
		    case 0x7:
			    return "?HST=0 7";
		    case 0x8:
			    return "?MP=0";
		    case 0x9:
			    return "?HST=0 9";
		    case 0xA:
			    return "?HST=0 10";
		    case 0xB:
			    return "?HST=0 11";
		    case 0xC:
			    return "?HST=0 12";
		    case 0xD:
			    return "?HST=0 13";
		    case 0xE:
			    return "?HST=0 14";
		    case 0xF:
			    return "?HST=0";
		}
		return "???";
	}

	/**
	 * The same mask layout as desass_0x83X, but for clearing. F, where all four bits are set,
	 * prints "CLRHST".
	 */
	private static String desass_0x82X()
	{
		switch (fetch_des())
		{
		    case 0x0:
			    return "HST=0 0";
		    case 0x1:
			    return "XM=0";
		    case 0x2:
			    return "SB=0";
		    case 0x3:
			    return "HST=0 3";
		    case 0x4:
			    return "SR=0";
		    case 0x5:
			    return "HST=0 5";
		    case 0x6:
			    return "HST=0 6";
		    case 0x7:
			    return "HST=0 7";
		    case 0x8:
			    return "MP=0";
		    case 0x9:
			    return "HST=0 9";
		    case 0xA:
			    return "HST=0 A";
		    case 0xB:
			    return "HST=0 B";
		    case 0xC:
			    return "HST=0 C";
		    case 0xD:
			    return "HST=0 D";
		    case 0xE:
			    return "HST=0 E";
		    case 0xF:
			    return "CLRHST";
		}
		return "???";
	}

	/**
	 * Only values 2-7 have a name. Any other nibble returns "???", and that nibble is still used
	 * up.
	 */
	private static String desass_0x81BX()
	{
		switch (fetch_des())
		{
		    case 0x2:
			    return "PC=A";
		    case 0x3:
			    return "PC=C";
		    case 0x4:
			    return "A=PC";
		    case 0x5:
			    return "C=PC";
		    case 0x6:
			    return "APCEX";
		    case 0x7:
			    return "CPCEX";
		}
		return "???";
	}

	/**
	 * Reads three nibbles in order: field, operation, register. A register nibble below 8 means A
	 * with register d; from 8 up it means C with register d-8. For example, 8 1 A F 0 9 gives
	 * "R1=C.F A".
	 */
	private static String desass_0x81AX()
	{
		byte fs = fetch_des();
		byte op = fetch_des();
		byte d = fetch_des();
		switch (op)
		{
		    case 0x0:
				if (d < 8)
					return "R" + d + "=A.F" + desass_fs(fs);
			    return "R" + (d - 8) + "=C.F" + desass_fs(fs);
		    case 0x1:
				if (d < 8)
					return "A=R" + d + ".F" + desass_fs(fs);
			    return "C=R" + (d - 8) + ".F" + desass_fs(fs);
		    case 0x2:
				if (d < 8)
					return "AR" + d + "EX.F" + desass_fs(fs);
			    return "CR" + (d - 8) + "EX.F" + desass_fs(fs);
		}
		return "???";
	}

	/**
	 * Reads the field and then the operation. Only operations 0-3 (A to D) have a name.
	 */
	private static String desass_0x819X()
	{
		byte fs = fetch_des();
		switch (fetch_des())
		{
		    case 0x0:
			    return "ASRB.F" + desass_fs(fs);
		    case 0x1:
			    return "BSRB.F" + desass_fs(fs);
		    case 0x2:
			    return "CSRB.F" + desass_fs(fs);
		    case 0x3:
			    return "DSRB.F" + desass_fs(fs);
		}
		return "???";
	}

	/**
	 * Reads field, operation and constant in that order. The constant is printed as the raw nibble
	 * in decimal, without adding 1. For example, 8 1 8 F 0 4 gives "A=A+CON A 4". Operations 4-7
	 * and C-F give "???".
	 */
	private static String desass_0x818X()
	{
		byte fs = fetch_des();
		byte op = fetch_des();
		byte d = fetch_des();
		switch (op)
		{
		    case 0x0:
			    return "A=A+CON" + desass_fs(fs) + " " + d;
		    case 0x1:
			    return "B=B+CON" + desass_fs(fs) + " " + d;
		    case 0x2:
			    return "C=C+CON" + desass_fs(fs) + " " + d;
		    case 0x3:
			    return "D=D+CON" + desass_fs(fs) + " " + d;
		    case 0x8:
			    return "A=A-CON" + desass_fs(fs) + " " + d;
		    case 0x9:
			    return "B=B-CON" + desass_fs(fs) + " " + d;
		    case 0xA:
			    return "C=C-CON" + desass_fs(fs) + " " + d;
		    case 0xB:
			    return "D=D-CON" + desass_fs(fs) + " " + d;
		}
		return "???";
	}

	/**
	 * Used after the prefix 8 1. Values 0-7 and C-F are one-nibble shift mnemonics, and 8-B pass
	 * on to the longer decoders.
	 */
	private static String desass_0x81X()
	{
		switch (fetch_des())
		{
		    case 0x0:
			    return "ASLC";
		    case 0x1:
			    return "BSLC";
		    case 0x2:
			    return "CSLC";
		    case 0x3:
			    return "DSLC";
		    case 0x4:
			    return "ASRC";
		    case 0x5:
			    return "BSRC";
		    case 0x6:
			    return "CSRC";
		    case 0x7:
			    return "DSRC";
		    case 0x8:
			    return desass_0x818X();
		    case 0x9:
			    return desass_0x819X();
		    case 0xA:
			    return desass_0x81AX();
		    case 0xB:
			    return desass_0x81BX();
		    case 0xC:
			    return "ASRB";
		    case 0xD:
			    return "BSRB";
		    case 0xE:
			    return "CSRB";
		    case 0xF:
			    return "DSRB";
		}
		return "???";
	}

	/**
	 * desass must run first, because len comes from how far it moved the cursor. The nibbles are
	 * then read again from memory to build the hex column. For example, a RTN at 0x12345 gives
	 * "12345 01", padded to 16 columns, then "RTN". %-16s only pads, so longer instructions such
	 * as LC(16) widen the column.
	 */
	public static String debug_desass(int addr)
	{
		String code;
		int len;
		int p;
		String list;
		code = desass(addr);
		len = __d_pc - addr;
		list = "";
		p = addr;
		while (len > 0)
		{
			// Each nibble read here indexes __hex, so memory values outside 0..15 would throw.
			list += __hex[Saturn.read(p)];
			--len;
			++p;
		}
		return String.format("%05X %-16s %s", addr, list, code);
	}

	/**
	 * Resets the cursor to addr so each call decodes on its own, then sends the first nibble to
	 * its group. Unknown paths return "???" and may still have moved the cursor.
	 */
	public static String desass(int addr)
	{
		byte b;
		int offset;
		int target;
		__d_pc = addr;
		b = fetch_des();
		switch (b)
		{
		    case 0x0:
			    return desass_0x0X();
		    case 0x1:
			    return desass_0x1X();
		    case 0x2:
				// The pointer value is one nibble printed in decimal, with no +1.
				return String.format("P= %d", fetch_des());
		    case 0x3:
				// LC(len) #m; the first nibble read is the last digit shown
				byte len = (byte) (fetch_des() + 1);
				byte i;
				String data = "";
				for (i = len; i > 0; --i)
				{
					data = __hex[fetch_des()] + data;
				}
				return String.format("LC(%d) #%s", len, data);
		    case 0x4:
				// The two nibbles are cast to byte, so 0x80-0xFF become negative. __d_pc-2 is the
				// address of the offset field. For example, 4 E F gives b=-2 and target addr-1.
				// The Formatter prints a negative Byte as its 8-bit unsigned value, so this shows
				// "000FE". Offsets 0 and 2 get their own names.
				b = (byte) (fetch_des() | (fetch_des() << 4));
				target = ((__d_pc - 2 + b) & 0xFFFFF);
				if (b == 0)
					return "RTNC";
				else if (b == 2)
					return "NOP3";
				else
					return String.format("GOC %05X [%05X]", b, target);
		    case 0x5:
				// The same offset math as case 4, but without a special name for offset 2.
				b = (byte) (fetch_des() | (fetch_des() << 4));
				target = ((__d_pc - 2 + b) & 0xFFFFF);
				if (b == 0)
					return "RTNNC";
				else
					return String.format("GONC %05X [%05X]", b, target);
		    case 0x6:
				// 12-bit signed offset
				offset = fetch_des() | (fetch_des() << 4) | (fetch_des() << 8);
				// Values of 0x800 and up are brought back into negative range. The target counts
				// from __d_pc-3, which is addr+1.
				offset = offset >= 0x800 ? offset - 0x1000 : offset;
				target = ((__d_pc - 3 + offset) & 0xFFFFF);
				return String.format("GOTO %05X [%05X]", offset, target);
		    case 0x7:
				// 12-bit signed offset, relative to the next instruction
		    	offset = fetch_des() |
		    			 (fetch_des() << 4)  |
		    			 (fetch_des() << 8);
		    	offset = (offset >= 0x800) ? (offset - 0x1000) : offset;
				// For example, GOSUB at 0x01000 with nibbles 0 1 0 gives offset 16 and __d_pc
				// 0x01004, so the target is 0x01014.
				target = ((__d_pc + offset) & 0xFFFFF);
				return String.format("GOSUB %05X [%05X]", offset, target);
		    case 0x8:
				return desass_0x8X();
		    case 0x9:
				return desass_0x9X();
		    case 0xA:
				return desass_0xAX();
		    case 0xB:
				return desass_0xBX();
		    case 0xC:
				return desass_0xCX();
		    case 0xD:
				return desass_0xDX();
		    case 0xE:
				return desass_0xEX();
		    case 0xF:
				return desass_0xFX();
		}
		return "???";
	}

	private static String desass_0x0X()
	{
		switch (fetch_des())
		{
			case 0x0:
				return "RTNXM";
			case 0x1:
				return "RTN";
			case 0x2:
				return "RTNSC";
			case 0x3:
				return "RTNCC";
			case 0x4:
				return "SETHEX";
			case 0x5:
				return "SETDEC";
			case 0x6:
				return "RSTK=C";
			case 0x7:
				return "C=RSTK";
			case 0x8:
				return "CLRST";
			case 0x9:
				return "C=ST";
			case 0xA:
				return "ST=C";
			case 0xB:
				return "CSTEX";
			case 0xC:
				return "P=P+1";
			case 0xD:
				return "P=P-1";
			case 0xE:
				return desass_0x0EX();
			case 0xF:
				return "RTI";
		}
		return "???";
	}

	private static String desass_0x8X()
	{
		switch (fetch_des())
		{
			case 0x0:
				return desass_0x80X();
			case 0x1:
				return desass_0x81X();
			case 0x2:
				return desass_0x82X();
			case 0x3:
				return desass_0x83X();
			case 0x4:
				return "ST=0 " + fetch_des();
			case 0x5:
				return "ST=1 " + fetch_des();
			case 0x6:
				return "?ST=0 " + fetch_des();
			case 0x7:
				return "?ST=1 " + fetch_des();
			case 0x8:
				return "?P# " + fetch_des();
			case 0x9:
				return "?P= " + fetch_des();
			case 0xA:
				return desass_0x8AX();
			case 0xB:
				return desass_0x8BX();
			case 0xC:
				// The cast to short sign-extends the 16-bit offset. The target counts from
				// __d_pc-4, which is addr+2, and the mask keeps it within 20 bits. The Formatter
				// prints a negative Short as its 16-bit unsigned value, so -1 shows as "0FFFF".
				short off = (short) (fetch_des()
								   | (fetch_des() << 4)
								   | (fetch_des() << 8)
								   | (fetch_des() << 12));
				int target = ((__d_pc - 4 + off) & 0xFFFFF);
				if (off == 4)
					return "NOP5";
				else
					return String.format("GOLONG %05X [%05X]", off, target);
			case 0xD:
					// A 20-bit absolute address, low nibble first, with no sign handling.
					int a20 = fetch_des()
							| (fetch_des() << 4)
							| (fetch_des() << 8)
							| (fetch_des() << 12)
							| (fetch_des() << 16);
				return String.format("GOVLNG %05X", a20);
			case 0xE:
				// off, target and a20 are declared under earlier case labels but share the switch
				// block scope. These cases only assign them before reading, so moving or removing
				// those declarations breaks this case.
				off = (short) (fetch_des()
							 | (fetch_des() << 4)
							 | (fetch_des() << 8)
							 | (fetch_des() << 12));
				// Unlike GOLONG, this counts from __d_pc with no subtraction, which is addr+6, the
				// address just after the instruction.
				target = ((__d_pc + off) & 0xFFFFF);
				return String.format("GOSUBL %05X [%05X]", off, target);
			case 0xF:
				a20 = fetch_des()
							| (fetch_des() << 4)
							| (fetch_des() << 8)
							| (fetch_des() << 12)
							| (fetch_des() << 16);
				return String.format("GOSBVL %05X", a20);
		}
		return "???";
	}

	/**
	 * The field nibble is read before the operation. Values 0-7 go to the table that names fields
	 * with desass_fsa, and 8-F to the one using desass_fsb. For example, 9 F 0 gives "?A>B W".
	 */
	private static String desass_0x9X()
	{
		byte fs = fetch_des();
		if (fs < 8)
			return desass_0x90_7X(fs);
		else
			return desass_0x98_FX(fs);
	}

	/**
	 * The same split on the field nibble as desass_0x9X, with add/decrement ops below 8 and
	 * clear/copy/exchange above.
	 */
	private static String desass_0xAX()
	{
		byte fs = fetch_des();
		if (fs < 8)
			return desass_0xA0_7X(fs);
		else
			return desass_0xA8_FX(fs);
	}

	/**
	 * The same split again, with subtract/increment ops below 8 and shift/negate above.
	 */
	private static String desass_0xBX()
	{
		byte fs = fetch_des();
		if (fs < 8)
			return desass_0xB0_7X(fs);
		else
			return desass_0xB8_FX(fs);
	}

	/**
	 * The field is always A here, so only one operation nibble is read. desass_0xDX, desass_0xEX
	 * and desass_0xFX follow the same plan.
	 */
	private static String desass_0xCX()
	{
		switch (fetch_des())
		{
			case 0x0:
				return "A=A+B A";
			case 0x1:
				return "B=B+C A";
			case 0x2:
				return "C=C+A A";
			case 0x3:
				return "D=D+C A";
			case 0x4:
				return "A=A+A A";
			case 0x5:
				return "B=B+B A";
			case 0x6:
				return "C=C+C A";
			case 0x7:
				return "D=D+D A";
			case 0x8:
				return "B=B+A A";
			case 0x9:
				return "C=C+B A";
			case 0xA:
				return "A=A+C A";
			case 0xB:
				return "C=C+D A";
			case 0xC:
				return "A=A-1 A";
			case 0xD:
				return "B=B-1 A";
			case 0xE:
				return "C=C-1 A";
			case 0xF:
				return "D=D-1 A";
		}
		return "???";
	}

	private static String desass_0xDX()
	{
		switch (fetch_des())
		{
			case 0x0:
				return "A=0 A";
			case 0x1:
				return "B=0 A";
			case 0x2:
				return "C=0 A";
			case 0x3:
				return "D=0 A";
			case 0x4:
				return "A=B A";
			case 0x5:
				return "B=C A";
			case 0x6:
				return "C=A A";
			case 0x7:
				return "D=C A";
			case 0x8:
				return "B=A A";
			case 0x9:
				return "C=B A";
			case 0xA:
				return "A=C A";
			case 0xB:
				return "C=D A";
			case 0xC:
				return "ABEX A";
			case 0xD:
				return "BCEX A";
			case 0xE:
				return "ACEX A";
			case 0xF:
				return "CDEX A";
		}
		return "???";
	}

	private static String desass_0xEX()
	{
		switch (fetch_des())
		{
			case 0x0:
				return "A=A-B A";
			case 0x1:
				return "B=B-C A";
			case 0x2:
				return "C=C-A A";
			case 0x3:
				return "D=D-C A";
			case 0x4:
				return "A=A+1 A";
			case 0x5:
				return "B=B+1 A";
			case 0x6:
				return "C=C+1 A";
			case 0x7:
				return "D=D+1 A";
			case 0x8:
				return "B=B-A A";
			case 0x9:
				return "C=C-B A";
			case 0xA:
				return "A=A-C A";
			case 0xB:
				return "C=C-D A";
			case 0xC:
				return "A=B-A A";
			case 0xD:
				return "B=C-B A";
			case 0xE:
				return "C=A-C A";
			case 0xF:
				return "D=C-D A";
		}
		return "???";
	}

	private static String desass_0xFX()
	{
		switch (fetch_des())
		{
			case 0x0:
				return "ASL A";
			case 0x1:
				return "BSL A";
			case 0x2:
				return "CSL A";
			case 0x3:
				return "DSL A";
			case 0x4:
				return "ASR A";
			case 0x5:
				return "BSR A";
			case 0x6:
				return "CSR A";
			case 0x7:
				return "DSR A";
			case 0x8:
				return "A=-A A";
			case 0x9:
				return "B=-B A";
			case 0xA:
				return "C=-C A";
			case 0xB:
				return "D=-D A";
			case 0xC:
				return "A=-A-1 A";
			case 0xD:
				return "B=-B-1 A";
			case 0xE:
				return "C=-C-1 A";
			case 0xF:
				return "D=-D-1 A";
		}
		return "???";
	}

	/**
	 * A one-nibble table for equality tests on field A. desass_0x8BX does the same for ordering
	 * tests.
	 */
	private static String desass_0x8AX()
	{
		switch (fetch_des())
		{
			case 0x0:
				return "?A=B A";
			case 0x1:
				return "?B=C A";
			case 0x2:
				return "?A=C A";
			case 0x3:
				return "?C=D A";
			case 0x4:
				return "?A#B A";
			case 0x5:
				return "?B#C A";
			case 0x6:
				return "?A#C A";
			case 0x7:
				return "?C#D A";
			case 0x8:
				return "?A=0 A";
			case 0x9:
				return "?B=0 A";
			case 0xA:
				return "?C=0 A";
			case 0xB:
				return "?D=0 A";
			case 0xC:
				return "?A#0 A";
			case 0xD:
				return "?B#0 A";
			case 0xE:
				return "?C#0 A";
			case 0xF:
				return "?D#0 A";
		}
		return "???";
	}

	private static String desass_0x8BX()
	{
		switch (fetch_des())
		{
			case 0x0:
				return "?A>B A";
			case 0x1:
				return "?B>C A";
			case 0x2:
				return "?C>A A";
			case 0x3:
				return "?D>C A";
			case 0x4:
				return "?A<B A";
			case 0x5:
				return "?B<C A";
			case 0x6:
				return "?C<A A";
			case 0x7:
				return "?D<C A";
			case 0x8:
				return "?A>=B A";
			case 0x9:
				return "?B>=C A";
			case 0xA:
				return "?C>=A A";
			case 0xB:
				return "?D>=C A";
			case 0xC:
				return "?A<=B A";
			case 0xD:
				return "?B<=C A";
			case 0xE:
				return "?C<=A A";
			case 0xF:
				return "?D<=C A";
		}
		return "???";
	}

	/**
	 * b is the field nibble (0-7), already read by the caller. Only the operation nibble is read
	 * here.
	 */
	private static String desass_0x90_7X(byte b)
	{
		switch (fetch_des())
		{
			case 0x0:
				return "?A=B" + desass_fsa(b);
			case 0x1:
				return "?B=C" + desass_fsa(b);
			case 0x2:
				return "?A=C" + desass_fsa(b);
			case 0x3:
				return "?C=D" + desass_fsa(b);
			case 0x4:
				return "?A#B" + desass_fsa(b);
			case 0x5:
				return "?B#C" + desass_fsa(b);
			case 0x6:
				return "?A#C" + desass_fsa(b);
			case 0x7:
				return "?C#D" + desass_fsa(b);
			case 0x8:
				return "?A=0" + desass_fsa(b);
			case 0x9:
				return "?B=0" + desass_fsa(b);
			case 0xA:
				return "?C=0" + desass_fsa(b);
			case 0xB:
				return "?D=0" + desass_fsa(b);
			case 0xC:
				return "?A#0" + desass_fsa(b);
			case 0xD:
				return "?B#0" + desass_fsa(b);
			case 0xE:
				return "?C#0" + desass_fsa(b);
			case 0xF:
				return "?D#0" + desass_fsa(b);
		}
		return "???";
	}

	/**
	 * b is the field nibble (8-F). It is named by desass_fsb, which gives 8-F the same field names
	 * that 0-7 get elsewhere.
	 */
	private static String desass_0x98_FX(byte b)
	{
		switch (fetch_des())
		{
			case 0x0:
				return "?A>B" + desass_fsb(b);
			case 0x1:
				return "?B>C" + desass_fsb(b);
			case 0x2:
				return "?C>A" + desass_fsb(b);
			case 0x3:
				return "?D>C" + desass_fsb(b);
			case 0x4:
				return "?A<B" + desass_fsb(b);
			case 0x5:
				return "?B<C" + desass_fsb(b);
			case 0x6:
				return "?C<A" + desass_fsb(b);
			case 0x7:
				return "?D<C" + desass_fsb(b);
			case 0x8:
				return "?A>=B" + desass_fsb(b);
			case 0x9:
				return "?B>=C" + desass_fsb(b);
			case 0xA:
				return "?C>=A" + desass_fsb(b);
			case 0xB:
				return "?D>=C" + desass_fsb(b);
			case 0xC:
				return "?A<=B" + desass_fsb(b);
			case 0xD:
				return "?B<=C" + desass_fsb(b);
			case 0xE:
				return "?C<=A" + desass_fsb(b);
			case 0xF:
				return "?D<=C" + desass_fsb(b);
		}
		return "???";
	}

	private static String desass_0xA0_7X(byte b)
	{
		switch (fetch_des())
		{
			case 0x0:
				return "A=A+B" + desass_fsa(b);
			case 0x1:
				return "B=B+C" + desass_fsa(b);
			case 0x2:
				return "C=C+A" + desass_fsa(b);
			case 0x3:
				return "D=D+C" + desass_fsa(b);
			case 0x4:
				return "A=A+A" + desass_fsa(b);
			case 0x5:
				return "B=B+B" + desass_fsa(b);
			case 0x6:
				return "C=C+C" + desass_fsa(b);
			case 0x7:
				return "D=D+D" + desass_fsa(b);
			case 0x8:
				return "B=B+A" + desass_fsa(b);
			case 0x9:
				return "C=C+B" + desass_fsa(b);
			case 0xA:
				return "A=A+C" + desass_fsa(b);
			case 0xB:
				return "C=C+D" + desass_fsa(b);
			case 0xC:
				return "A=A-1" + desass_fsa(b);
			case 0xD:
				return "B=B-1" + desass_fsa(b);
			case 0xE:
				return "C=C-1" + desass_fsa(b);
			case 0xF:
				return "D=D-1" + desass_fsa(b);
		}
		return "???";
	}

	private static String desass_0xA8_FX(byte b)
	{
		switch (fetch_des())
		{
			case 0x0:
				return "A=0" + desass_fsb(b);
			case 0x1:
				return "B=0" + desass_fsb(b);
			case 0x2:
				return "C=0" + desass_fsb(b);
			case 0x3:
				return "D=0" + desass_fsb(b);
			case 0x4:
				return "A=B" + desass_fsb(b);
			case 0x5:
				return "B=C" + desass_fsb(b);
			case 0x6:
				return "C=A" + desass_fsb(b);
			case 0x7:
				return "D=C" + desass_fsb(b);
			case 0x8:
				return "B=A" + desass_fsb(b);
			case 0x9:
				return "C=B" + desass_fsb(b);
			case 0xA:
				return "A=C" + desass_fsb(b);
			case 0xB:
				return "C=D" + desass_fsb(b);
			case 0xC:
				return "ABEX" + desass_fsb(b);
			case 0xD:
				return "BCEX" + desass_fsb(b);
			case 0xE:
				return "ACEX" + desass_fsb(b);
			case 0xF:
				return "CDEX" + desass_fsb(b);
		}
		return "???";
	}

	private static String desass_0xB0_7X(byte b)
	{
		switch (fetch_des())
		{
			case 0x0:
				return "A=A-B" + desass_fsa(b);
			case 0x1:
				return "B=B-C" + desass_fsa(b);
			case 0x2:
				return "C=C-A" + desass_fsa(b);
			case 0x3:
				return "D=D-C" + desass_fsa(b);
			case 0x4:
				return "A=A+1" + desass_fsa(b);
			case 0x5:
				return "B=B+1" + desass_fsa(b);
			case 0x6:
				return "C=C+1" + desass_fsa(b);
			case 0x7:
				return "D=D+1" + desass_fsa(b);
			case 0x8:
				return "B=B-A" + desass_fsa(b);
			case 0x9:
				return "C=C-B" + desass_fsa(b);
			case 0xA:
				return "A=A-C" + desass_fsa(b);
			case 0xB:
				return "C=C-D" + desass_fsa(b);
			case 0xC:
				return "A=B-A" + desass_fsa(b);
			case 0xD:
				return "B=C-B" + desass_fsa(b);
			case 0xE:
				return "C=A-C" + desass_fsa(b);
			case 0xF:
				return "D=C-D" + desass_fsa(b);
		}
		return "???";
	}

	private static String desass_0xB8_FX(byte b)
	{
		switch (fetch_des())
		{
			case 0x0:
				return "ASL" + desass_fsb(b);
			case 0x1:
				return "BSL" + desass_fsb(b);
			case 0x2:
				return "CSL" + desass_fsb(b);
			case 0x3:
				return "DSL" + desass_fsb(b);
			case 0x4:
				return "ASR" + desass_fsb(b);
			case 0x5:
				return "BSR" + desass_fsb(b);
			case 0x6:
				return "CSR" + desass_fsb(b);
			case 0x7:
				return "DSR" + desass_fsb(b);
			case 0x8:
				return "A=-A" + desass_fsb(b);
			case 0x9:
				return "B=-B" + desass_fsb(b);
			case 0xA:
				return "C=-C" + desass_fsb(b);
			case 0xB:
				return "D=-D" + desass_fsb(b);
			case 0xC:
				return "A=-A-1" + desass_fsb(b);
			case 0xD:
				return "B=-B-1" + desass_fsb(b);
			case 0xE:
				return "C=-C-1" + desass_fsb(b);
			case 0xF:
				return "D=-D-1" + desass_fsb(b);
		}
		return "???";
	}

	/**
	 * Field names for codes 0-7 plus F as " A". Codes 8-E have no name and give " ?".
	 */
	private static String desass_fs(byte b)
	{
		switch (b)
		{
			case 0x0:
				return " P";
			case 0x1:
				return " WP";
			case 0x2:
				return " XS";
			case 0x3:
				return " X";
			case 0x4:
				return " S";
			case 0x5:
				return " M";
			case 0x6:
				return " B";
			case 0x7:
				return " W";
			case 0xF:
				return " A";
		}
		return " ?";
	}

	/**
	 * Names only codes 0-7. Any other value, including F, gives " ?".
	 */
	private static String desass_fsa(byte b)
	{
		switch (b)
		{
			case 0x0:
				return " P";
			case 0x1:
				return " WP";
			case 0x2:
				return " XS";
			case 0x3:
				return " X";
			case 0x4:
				return " S";
			case 0x5:
				return " M";
			case 0x6:
				return " B";
			case 0x7:
				return " W";
		}
		return " ?";
	}

	/**
	 * The same eight names as desass_fsa, moved up to codes 8-F. Codes below 8 give " ?".
	 */
	private static String desass_fsb(byte b)
	{
		switch (b)
		{
			case 0x8:
				return " P";
			case 0x9:
				return " WP";
			case 0xA:
				return " XS";
			case 0xB:
				return " X";
			case 0xC:
				return " S";
			case 0xD:
				return " M";
			case 0xE:
				return " B";
			case 0xF:
				return " W";
		}
		return " ?";
	}

	/**
	 * Reads index 15 first, so the highest entry is printed leftmost. The array needs at least 16
	 * entries, each in 0..15, to index __hex.
	 */
	private static String __reg(byte[] regs)
	{
		int i;
		String s = "";
		for (i = 15; i >= 0; --i)
		{
			s += __hex[regs[i]];
		}
		return s;
	}

	public Debug(Context context)
	{
		super(context);
		// With focusable false, the view does not take input focus.
		setFocusable(false);
	}

}
