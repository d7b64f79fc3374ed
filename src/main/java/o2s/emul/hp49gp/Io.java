/*
 * Emulates a Saturn I/O register page of 4-bit nibbles at addresses 0x00–0x36. read and write
 * dispatch on the address: plain registers live in a shared 64-byte array, while display, CRC,
 * timer and byte-output addresses are forwarded to Lcd, Saturn and Visine. Multi-nibble registers
 * are written low nibble first into the shared pendingValue and take effect only when the last
 * nibble of the group arrives, so each group must be written in ascending order without
 * interleaving. updateTime writes the clock nibbles into emulated memory from system time, and
 * loadStateBuff reads timer, CRC and register values back in the exact line order saveStateBuff
 * writes them.
 */
package o2s.emul.hp49gp;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.TimeZone;

/* *********************************************************
 * An HP49G Emulator
 *
 * Class Io
 *
 * This class provides I/O functions.
 *
 * This class is static and does not need to be instantiated.
 * ********************************************************/

class Io {
	private static final String __D_TAG = "HP49+" + Io.class.getSimpleName();
	/**
	 * __crc holds the value latched by reading 0x04 or built by writing 0x04–0x07. pendingValue is
	 * shared by every multi-nibble write group and is also overwritten by a 0x28 read.
	 */
	private static int __crc, __pc, pendingValue;
	/**
	 * Indexed directly by address; the 64 entries span 0x00–0x3f, the range saved and restored.
	 */
	private static byte[] __data = new byte[64];
	/**
	 * Mirrored into bit 3 of 0x29–0x2d on a 0x28 read, toggled to match bit 7 of the 0x28/0x29
	 * pair on write, and restored from bit 3 of 0x29 on load.
	 */
	public static boolean __da19 = false;
	private static boolean __lcd = false;
	/**
	 * Wall-clock milliseconds stamped at save time; updateTime subtracts it from the current time
	 * to age Timer2.
	 */
	private static long __timer2Ref = 0;
	
	/**
	 * Returns the nibble at address a; any address without a case, such as 0x2e–0x2f, reads 0.
	 */
	public static byte read (int a, int pc, long cycle) {
		__pc = pc;
		byte reg = 0;

		switch (a) {
		case 0x0:
			reg = (byte) ((Lcd.__enableLcd ? 0x08 : 0) | Lcd.__leftmargin);
			break;
		case 0x1:
		case 0x2:
		case 0x3:
			reg = __data[a];
			break;
		case 0x4:
			// Only reading 0x04 latches the CRC, so 0x05–0x07 return nibbles of the last latched
			// value. Example: latched 0x4321 reads 1, 2, 3, 4 from 0x04–0x07.
			__crc = Saturn.getCrc(false);
			reg = (byte) (__crc & 0x0f);
			break;
		case 0x5:
			reg = (byte) ((__crc >> 4) & 0x0f);
			break;
		case 0x6:
			reg = (byte) ((__crc >> 8) & 0x0f);
			break;
		case 0x07:
			reg = (byte) ((__crc >> 12) & 0x0f);
			break;
		case 0x08:
			reg = __data[a];
			break;
		case 0x09:
			reg = __data[a];
			// Reading 0x09 clears bit 0 after returning it, so that flag is seen once: stored 0x7
			// reads 0x7 and leaves 0x6.
			__data[a] &= 0xe;
			break;
		case 0x0a:
		case 0x0b:
		case 0x0c:
		case 0x0d:
			reg = __data[a];
			break;
		case 0x0e:
			reg = (byte) (__data[a] | 8);
			break;
		case 0x0f:
			// Tests the stored bit 3 of 0x0e, not the forced bit 3 that the 0x0e read adds.
			if ((__data[14] & 8) != 0)
				reg = 15;
			break;
		case 0x10:
		case 0x11:
		case 0x12:
		case 0x13:
		case 0x14:
		case 0x15:
		case 0x16:
		case 0x17:
		case 0x18:
		case 0x19:
		case 0x1a:
		case 0x1b:
		case 0x1c:
		case 0x1d:
		case 0x1e:
		case 0x1f:
			reg = __data[a];
			break;
		case 0x20:
			reg = (byte) (Lcd.__startScreen & 0xF);
			break;
		case 0x21:
			reg = (byte) ((Lcd.__startScreen >> 4) & 0xF);
			break;
		case 0x22:
			reg = (byte) ((Lcd.__startScreen >> 8) & 0xF);
			break;
		case 0x23:
			reg = (byte) ((Lcd.__startScreen >> 12) & 0xF);
			break;
		case 0x24:
			reg = (byte) ((Lcd.__startScreen >> 16) & 0xF);
			break;
		case 0x25:
			reg = (byte) (Lcd.__rightmargin & 0xF);
			break;
		case 0x26:
			reg = (byte) ((Lcd.__rightmargin >> 4) & 0xF);
			break;
		case 0x27:
			reg = (byte) ((Lcd.__rightmargin >> 8) & 0xF);
			break;
		case 0x28:
			// Samples lcdVbl once: the low nibble returns now and the upper bits go to 0x29–0x2d
			// with __da19 in bit 3. Example: 0x35 with __da19 true reads 5 here and 0xB from 0x29.
			pendingValue = Lcd.lcdVbl();
			reg = (byte) (pendingValue & 15);
			__data[0x29] = (byte) ((pendingValue >> 4) | (__da19 ? 1 : 0) << 3);
			__data[0x2a] = __data[0x29];
			__data[0x2b] = __data[0x29];
			__data[0x2c] = __data[0x29];
			__data[0x2d] = __data[0x29];
			Log.d(__D_TAG,
					String.format("%05X read IO %02X %X", __pc, a, reg));
			break;
		case 0x29:
		case 0x2A:
		case 0x2B:
		case 0x2C:
		case 0x2D:
			reg = __data[a];
			Log.d(__D_TAG,
					String.format("%05X read IO %02X %X", __pc, a, reg));
			break;
		case 0x30:
			reg = (byte) (Lcd.__startMenu & 0xF);
			break;
		case 0x31:
			reg = (byte) ((Lcd.__startMenu >> 4) & 0xF);
			break;
		case 0x32:
			reg = (byte) ((Lcd.__startMenu >> 8) & 0xF);
			break;
		case 0x33:
			reg = (byte) ((Lcd.__startMenu >> 12) & 0xF);
			break;
		case 0x34:
			reg = (byte) ((Lcd.__startMenu >> 16) & 0xF);
			break;
		case 0x35:
		case 0x36:
			reg = __data[a];
			break;
		}
		return reg;
	}

	/**
	 * data is a nibble in the range 0–15; larger values would spill into neighbouring nibbles when
	 * shifted.
	 */
	public static void write (int a, byte data, int pc, long cycle) {
		__pc = pc;

		switch (a) {
		case 0x00:
			// Bits 0–2 set the left margin and bit 3 enables the display; both branches apply an
			// enable change, and only a margin change calls rajData.
			int margin = data & 7;
			if (margin != Lcd.__leftmargin) {
				if (Lcd.__enableLcd != ((data & 8) != 0)) {
					Lcd.__enableLcd = ((data & 8) != 0);
					if (Lcd.__enableLcd)
						Lcd.lcdOn();
					Lcd.__lcd.refresh();
				}
				Lcd.__leftmargin = margin;
				Lcd.rajData();
				Lcd.__lcd.refresh();
			} else {
				if (Lcd.__enableLcd != ((data & 8) != 0)) {
					Lcd.__enableLcd = ((data & 8) != 0);
					if (Lcd.__enableLcd)
						Lcd.lcdOn();
					Lcd.__lcd.refresh();
				}
			}
			break;
		case 0x01:
		case 0x02:
		case 0x03:
			__data[a] = data;
			break;
		case 0x04:
			// The CRC reaches Saturn only when 0x07 is written, so 0x04–0x06 must come first.
			// Example: 1, 2, 3, 4 written to 0x04–0x07 sets 0x4321.
			__crc = (__crc & 0xfff0) | data;
			break;
		case 0x05:
			__crc = (__crc & 0xff0f) | (data << 4);
			break;
		case 0x06:
			__crc = (__crc & 0xf0ff) | (data << 8);
			break;
		case 0x07:
			__crc = (__crc & 0x0fff) | (data << 12);
			Saturn.setCrc((short) __crc);
			break;
		case 0x08:
		case 0x09:
		case 0x0a:
			__data[a] = data;
			break;
		case 0x0b:
		case 0x0c:
			Lcd.write_annun(a - 0x0b, data);
			__data[a] = data;
			break;
		case 0x0d:
		case 0x0e:
		case 0x0f:
		case 0x10:
		case 0x11:
		case 0x12:
		case 0x13:
		case 0x14:
		case 0x15:
			__data[a] = data;
			break;
		case 0x16:
			// 0x16 and 0x17 form one byte passed to Visine when the high nibble arrives: 0xA then
			// 0x3 sends 0x3A.
			pendingValue = data;
			__data[a] = data;
			break;
		case 0x17:
			pendingValue |= (data << 4);
			__data[a] = data;
			Visine.__doByte((short) (pendingValue & 0x00ff));
			break;
		case 0x18:
		case 0x19:
		case 0x1a:
		case 0x1b:
			__data[a] = data;
			break;
		case 0x1c:
			// Only bit 3 of the nibble is passed to Saturn; the whole nibble is still stored.
			__lcd = (data & 8) == 8;
			Saturn.setLcd(__lcd);
			__data[a] = data;
			break;
		case 0x1d:
			__data[a] = data;
			break;
		case 0x1e:
		case 0x1f:
			__data[a] = data;
			break;
		case 0x20:
			pendingValue = data;
			break;
		case 0x21:
			pendingValue |= (data << 4);
			break;
		case 0x22:
			pendingValue |= (data << 8);
			break;
		case 0x23:
			pendingValue |= (data << 12);
			break;
		case 0x24:
			pendingValue |= (data << 16);
			// The 20-bit start address has bit 0 cleared, so it is always even; the screen is
			// rebuilt only when it changes.
			pendingValue &= 0x0ffffe;
			if (pendingValue != Lcd.__startScreen) {
				Lcd.__startScreen = pendingValue;
				Lcd.rajData();
				Lcd.buildScreen();
			}
			break;
		case 0x25:
			pendingValue = data;
			break;
		case 0x26:
			pendingValue |= (data << 4);
			break;
		case 0x27:
			pendingValue |= (data << 8);
			if (pendingValue != Lcd.__rightmargin) {
				// Twelve bits with bit 0 cleared; values from 0x800 up become negative, so 0xFFE
				// gives -2.
				Lcd.__rightmargin = pendingValue & 0xffe;
				if (Lcd.__rightmargin >= 0x800)
					Lcd.__rightmargin -= 4096;
				Lcd.rajData();
				Lcd.buildScreen();
			}
			break;
		case 0x28:
			pendingValue = data;
			break;
		case 0x29:
			pendingValue |= (data << 4);
			// The low 6 bits of the 0x28/0x29 pair set the menu offset; bit 7 is bit 3 of the 0x29
			// nibble.
			if ((pendingValue & 0x3f) != Lcd.__offsetMenu) {
				Lcd.__offsetMenu = pendingValue & 0x3f;
				Lcd.rajData();
				Lcd.buildScreen();
				Lcd.buildMenu();
			}
			if ((pendingValue & 0x80) != (__da19 ? 128 : 0)) {
				__da19 = !__da19;
			}
			__data[a] = data;
			break;
		case 0x2A:
		case 0x2B:
		case 0x2C:
		case 0x2D:
			__data[a] = data;
			break;
		case 0x30:
			pendingValue = data;
			break;
		case 0x31:
			pendingValue |= (data << 4);
			break;
		case 0x32:
			pendingValue |= (data << 8);
			break;
		case 0x33:
			pendingValue |= (data << 12);
			break;
		case 0x34:
			pendingValue |= (data << 16);
			// Same even 20-bit rule as the screen start, but only the menu is rebuilt.
			pendingValue &= 0xffffe;
			if (pendingValue != Lcd.__startMenu) {
				Lcd.__startMenu = pendingValue;
				Lcd.rajData();
				Lcd.buildMenu();
			}
			break;
		case 0x35:
		case 0x36:
			__data[a] = data;
			break;
		}
	}

	public static void updateTime () {
		long time1, time2;
		long clock;
		long alarm;
		int i;

		// Internal clock conversion into HP time unit (8192 Hz)
		clock = System.currentTimeMillis();
		// Local time in 8192 Hz ticks plus a fixed offset: 1000 ms become 8192 ticks, so 500 ms
		// become 4096.
		time1 = (clock + TimeZone.getDefault().getOffset(clock)) * 8192 / 1000 + 509273859686400L;
		// Time2 update
		clock = (clock - __timer2Ref) * 8192 / 1000;
		clock = Saturn.getTimer2hp() - clock;
		if (clock < 0) {
			time1 -= 8192;
			clock = 8192;
		}
		Saturn.setTimer2hp(clock);
		time2 = time1 + clock;
		// Get Alarm value (2)
		alarm = Saturn.readNib13((byte) 5, 0x69);
		// Get Time value (1)
		time1 = Saturn.readNib13((byte) 5, 0x58);
		// (2) - (1)
		time1 = alarm - time1;

		// Write the 13 time nibbles, then their 4-nibble CRC
		short crc = 0;
		// Writes 13 time nibbles, low first, to 0x58–0x64, folding each into crc; the 4 CRC
		// nibbles follow at 0x65–0x68.
		for (i = 0x58, clock = time2; i < 0x58 + 13; i++, clock >>= 4) {
			crc = (short) (((crc ^ clock) & 0x0f) * 0x1081 ^ ((crc >> 4) & 0xfff));
			Saturn.writeNib((byte) 5, i, (byte) (clock & 0x00f));
		}
		for (clock = crc; i < 0x58 + 17; i++, clock >>= 4)
			Saturn.writeNib((byte) 5, i, (byte) (clock & 0x00f));
		// Alarm set
		if (alarm != 0) {
			// Update Alarm value
			time2 += time1;
			// i continues at 0x69, so the alarm shifted by the same offset fills 0x69–0x75 and 15
			// is written at 0x76.
			for (clock = time2; i < 0x58 + 30; i++, clock >>= 4)
				Saturn.writeNib((byte) 5, i, (byte) (clock & 0x0f));
			Saturn.writeNib((byte) 5, i, (byte) 15);
		}
	}

	/**
	 * Any parse error, or a null line from a short stream, returns false with the state only
	 * partly restored.
	 */
	public static boolean loadStateBuff (BufferedReader sm) {
		try {
			Saturn.setTimer1hp(Byte.decode(sm.readLine()).byteValue());
			byte ctrl = (byte) ((Boolean.parseBoolean(sm.readLine())) ? 8 : 0);
			ctrl |= (Boolean.parseBoolean(sm.readLine())) ? 4 : 0;
			ctrl |= (Boolean.parseBoolean(sm.readLine())) ? 2 : 0;
			ctrl |= (Boolean.parseBoolean(sm.readLine())) ? 1 : 0;
			Saturn.setTimer1ctl(ctrl);

			long val = Long.decode(sm.readLine()).longValue();
			Saturn.setTimer2hp(val);

			// Discards lines that saveStateBuff fills with fixed values so the order stays
			// aligned.
			Integer.decode(sm.readLine());
			Saturn.setTimer2cycles(Integer.decode(sm.readLine()));

			__timer2Ref = Long.decode(sm.readLine()).longValue();
			Long.decode(sm.readLine());
			Long.decode(sm.readLine());
			Boolean.parseBoolean(sm.readLine());
			ctrl = (byte) ((Boolean.parseBoolean(sm.readLine())) ? 8 : 0);
			ctrl |= (Boolean.parseBoolean(sm.readLine())) ? 4 : 0;
			ctrl |= (Boolean.parseBoolean(sm.readLine())) ? 2 : 0;
			ctrl |= (Boolean.parseBoolean(sm.readLine())) ? 1 : 0;
			Saturn.setTimer2ctl(ctrl);

			Boolean.parseBoolean(sm.readLine());
			__crc = Integer.decode(sm.readLine());

			Util.readRegBuff(sm, __data, 0x0, 0x3f);

			// Rebuilds __da19 from the stored bit rather than saving it separately.
			__da19 = (__data[0x29] & 8) != 0;
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	public static void saveStateBuff (BufferedWriter sm) throws IOException {
		byte ctrl = Saturn.getTimer1ctl();
		sm.write(String.valueOf(Saturn.getTimer1hp()) + "\n");
		sm.write(String.valueOf((ctrl & 8) != 0) + "\n");
		sm.write(String.valueOf((ctrl & 4) != 0) + "\n");
		sm.write(String.valueOf((ctrl & 2) != 0) + "\n");
		sm.write(String.valueOf((ctrl & 1) != 0) + "\n");

		ctrl = Saturn.getTimer2ctl();
		sm.write(String.valueOf(Saturn.getTimer2hp()) + "\n");
		// Fixed value that loadStateBuff reads and discards.
		sm.write(String.valueOf(0) + "\n");
		sm.write(String.valueOf(Saturn.getTimer2cycles()) + "\n");
		// Saving also resets the reference that updateTime uses in the running session.
		__timer2Ref = System.currentTimeMillis();
		sm.write(String.valueOf(__timer2Ref) + "\n");
		sm.write(String.valueOf(0) + "\n");
		sm.write(String.valueOf(0) + "\n");
		sm.write(String.valueOf(false) + "\n");
		sm.write(String.valueOf((ctrl & 8) != 0) + "\n");
		sm.write(String.valueOf((ctrl & 4) != 0) + "\n");
		sm.write(String.valueOf((ctrl & 2) != 0) + "\n");
		sm.write(String.valueOf((ctrl & 1) != 0) + "\n");
		sm.write(String.valueOf(0) + "\n");
		sm.write(String.valueOf(__crc) + "\n");

		Util.writeRegBuff(sm, __data, 0x0, 0x3f);
	}

	public Io() {}
}
