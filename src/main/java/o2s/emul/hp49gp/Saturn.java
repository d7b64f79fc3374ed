/*
 * Runs an emulated CPU whose core is native code. The static natives expose registers, timers,
 * memory chips, the keyboard, the display and state save and load, while the Java side sets up the
 * bus and runs time slices. Memory holds one nibble per address, and multi-nibble values are
 * assembled least significant first. Each run() call executes one slice, sized from the time since
 * the previous slice and from the speed setting; kill() raises a flag and waits until a slice
 * clears __saturn. The rpl helpers read pointers at fixed addresses to size, skip, allocate and
 * push objects in emulated memory.
 */
package o2s.emul.hp49gp;

import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

public class Saturn extends Thread {

    private static final String __D_TAG = "HP49+Saturn";

    public static native void setDataDir(String s);

    public static native void setDownloadDir(String s);

    public static native void setRomOk(boolean ok);

    public static native boolean getRomOk();

    private static native void setkill(boolean flag);

    public static boolean __hapticFeedback = true;
    public static boolean __beepFeedback = false;

    /**
     * Set by the constructor to the newest instance and cleared by run() when it sees __kill;
     * kill() polls it until it is null.
     */
    public static volatile Saturn __saturn = null;
    /**
     * Written by kill() and read by the running slice, hence volatile; run() clears it when it
     * acts on it.
     */
    static volatile boolean __kill = false;
    private static Io __io = new Io();
    /**
     * Sleep state from the last runInnerJni call, or the value passed to cpuInit; isOff() combines
     * it with the LCD flag.
     */
    static boolean __sleep;
    static boolean __reset;
    static boolean __hardreset;
    /**
     * __speed is the speed applied to slices and __nspeed the requested one; run() copies __nspeed
     * into __speed whenever they differ.
     */
    public static byte __speed;
    public static byte __nspeed;
    public static short __version = 2;
    /**
     * Sum of measured slice gaps in milliseconds and the count of those gaps, so __sum / __calls
     * is the mean gap; both are zeroed when the speed changes.
     */
    public static long __sum;
    public static long __calls;
    /**
     * When true, the constructor skips cpuInit.
     */
    public static boolean __valid;
    /**
     * Uptime timestamps of the current and previous slice; __now == 0 means no slice has run since
     * the constructor.
     */
    private static long __now;
    private static long __last;

    public static boolean __portrait = true;
    public static boolean __soundOn = false;

    static native void resetSoundOn();

    public static native short getout();

    public static native short getin();

    public static native long getdcycles();

    public static native long getTimer2hp();

    public static native byte getTimer2ctl();

    public static native int getTimer2cycles();

    public static native void setTimer2hp(long l);

    public static native void setTimer2cycles(long l);

    public static native boolean Cconfig(byte nch);

    public static native byte Ckind(byte nch);

    public static native int Cstart(byte nch);

    public static native int Csize(byte nch);

    public static native byte readNib(byte nch, int addr);

    public static native String Cfile(byte nch);

    public static native void writeNib(byte nch, int addr, byte b);

    private static native void newChip(byte nch, byte kind, int start, int size, int flags, byte wait, String file);

    static native void flushCacheChip();

    public static native void setCrc(short l);

    public static native short getCrc(boolean pc);

    public static native byte read(int addr);

    public static native void write(int addr, byte b);

    public static native void setinterrupt(boolean on);

    public static native void setOnTouched(boolean on);

    public static native byte getTimer1ctl();

    public static native void setTimer1ctl(byte b);

    public static native byte getTimer1hp();

    public static native void setTimer1hp(byte b);

    public static native void setTimer2ctl(byte b);

    public static native int Cend(byte nch);

    public static native void setVideo(int xx, int yy, int height, int lcr);

    /**
     * run() passes a cycle budget, an ops value and the sleep flag, and stores the returned
     * boolean as the new __sleep.
     */
    static native boolean runInnerJni(int cycle, int ops, boolean sleep);

    public static native void setKbdOr(short row, short k);

    public static native void setKbdNand(short row, short k);

    static native boolean loadStateBuffCpu(BufferedReader br);

    public static native void setLcd(boolean on);

    /**
     * After the native load, the loaded __speed moves into __nspeed and __speed becomes -1, a
     * value setSpeed never produces, so the next run() always sees a change, adopts the speed and
     * zeroes __sum and __calls.
     */
    public static boolean loadStateBuff(BufferedReader br) {
        boolean ret = loadStateBuffCpu(br);
        __nspeed = __speed;
        __speed = -1;
        return ret;
    }

    static native String saveStateBuffCpu(boolean form);

    /**
     * Serialises the CPU through native code, passing __portrait, and writes the whole string to
     * the writer without flushing it.
     */
    public static void saveStateBuff(BufferedWriter bw) throws IOException {
        String str = saveStateBuffCpu(__portrait);
        bw.write(str);
    }

    /**
     * Clears the chip cache first so no entry from an earlier layout survives, then registers
     * eight chips numbered 0 to 7 with their kind, start, size, flags, wait value and backing file
     * name. It creates the Io instance if it is missing and always returns true.
     */
    public static boolean initBus() {
        flushCacheChip();
        newChip((byte) 0, (byte) 0, 0x0000000, 0x0040000, 0x0040000, (byte) 0, "49gflash");
        newChip((byte) 1, (byte) 1, 0x0040000, 0x0040000, 0x0040000, (byte) 0, "49gflash");
        newChip((byte) 2, (byte) 3, 0x00C0000, 0x0040000, 0x0040000, (byte) 1, "port1b");
        newChip((byte) 3, (byte) 3, 0x00C0000, 0x0040000, 0x0040000, (byte) 7, "port1a");
        newChip((byte) 4, (byte) 4, 0x007F000, 0x0001000, 0x0001000, (byte) 5, "");
        newChip((byte) 5, (byte) 3, 0x0080000, 0x0080000, 0x0080000, (byte) 3, "port0");
        newChip((byte) 6, (byte) 2, 0x0000100, 0x0000100, 0x0000100, (byte) 25, "");
        newChip((byte) 7, (byte) 5, 0x0000000, 0x0001000, 0x0001000, (byte) 0, "dis0");
        if (__io == null) {
            __io = new Io();
        }
        return true;
    }

    /**
     * Resets sound and the native CPU, then records the given sleep state; the constructor calls
     * it with false when __valid is not set.
     */
    public static void cpuInit(boolean sleep) {
        resetSoundOn();
        cpuInitJni();
        __sleep = sleep;
    }

    public static boolean isOff() {
        return (__sleep && !Lcd.__enableLcd);
    }

    public static native void cpuInitJni();

    public static native String debugA();

    public static native String debugB();

    public static native String debugC();

    public static native String debugD0();

    public static native String debugD1();

    public static native String debugD();

    /**
     * Copies nibbles from consecutive addresses while pos <= len, so len is the last index,
     * inclusive; passing buffer.length - 1 fills the whole buffer. At least one nibble is always
     * copied.
     */
    private static void read(int addr, byte[] data, int pos, int len) {
        do {
            data[pos++] = read(addr++);
        }
        while (pos <= len);
    }

    /**
     * Assembles len nibbles, least significant first: nibbles 5, 2, 0, 0, 0 at addr give 0x25. A
     * len of 0 gives 0.
     */
    private static int read(int addr, int len) {
        int val = 0;
        int shift = 0;
        while (len > 0) {
            val |= read(addr++) << shift;
            shift += 4;
            --len;
        }
        return val;
    }

    /**
     * Writes val as nibbles, least significant first, masking each to 4 bits; the do-while writes
     * at least one nibble even when len is 0 or less.
     */
    private static void write(int addr, int len, int val) {
        do {
            write(addr++, (byte) (val & 0xf));
            val >>= 4;
        }
        while (--len > 0);
    }

    /**
     * Mirror of the array read: writes data[pos..len], inclusive, to consecutive addresses.
     */
    private static void write(int addr, byte[] data, int pos, int len) {
        do {
            write(addr++, data[pos++]);
        }
        while (pos <= len);
    }

    public Saturn() {
        // The newest instance becomes the one kill() waits on, and its first slice has no previous
        // timestamp. The CPU is reset only when no valid state has been loaded.
        __now = 0;
        __saturn = this;
        if (!__valid) {
            cpuInit(false);
        }
    }

    /**
     * Blocks the calling thread, polling the native ROM flag every five seconds until it is set;
     * an interrupt is swallowed and the loop just checks again.
     */
    private void waitRom() {
        while (!getRomOk()) {
            try {
                sleep(5000);
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * Blocks the caller until a slice has taken the kill path and set __saturn to null, raising
     * both the Java and the native kill flag every 200 ms. There is no timeout.
     */
    public static boolean kill() {
        while (__saturn != null) {
            __kill = true;
            setkill(true);
            try {
                sleep(200);
            } catch (InterruptedException ie) {
            }
        }
        // run() may have ended the instance between the check and the flag being set again; the
        // flag is cleared so that the next instance is not ended on its first slice.
        __kill = false;
        return true;
    }

    /**
     * Executes a single time slice per call. The kill check comes first, so a pending kill ends
     * the instance before any emulation work.
     */
    public void run() {
        long delta;

        if (__kill) {
            __kill = false;
            __saturn = null;
            return;
        }
        // The native getin value decides below whether the multiplier is shifted by the speed.
        short out = getin();
        // A speed change restarts the timing statistics so the averages are not mixed across
        // speeds.
        if (__nspeed != __speed) {
            __speed = __nspeed;
            __sum = 0;
            __calls = 0;
        }
        // First slice after construction: the Io clock is refreshed, a 10 ms gap is assumed
        // instead of measured, and the statistics are left alone.
        if (__now == 0) {
            Io.updateTime();
            __now = SystemClock.uptimeMillis();
            delta = 10;
        } else {
            __now = SystemClock.uptimeMillis();
            delta = __now - __last;
            __sum += delta;
            ++__calls;
        }

        // mul is shifted left by __speed, except when out is nonzero: then it stays at 5196593 for
        // speeds up to 3 and is fixed at 41572744, which equals 5196593 << 3, above 3. At speed 2
        // with out 0 it becomes 20786372.
        long mul = 5196593;
        if (__speed > 3) {
            if (out != 0) {
                mul = 41572744;
            } else {
                mul <<= __speed;
            }
        } else if (out != 0) {
        } else {
            mul <<= __speed;
        }
        // The cycle budget is delta * mul / 1000 and the ops value is mul / 8192: at speed 0 with
        // a 10 ms gap these are 51965 and 634. Sleep is passed only while no kill is pending.
        __sleep = runInnerJni((int) (delta * mul / 1000), (int) (mul / 8192), !__kill && __sleep);
        Lcd.doRefresh();

        // Updated only at the end, so the next measured gap spans this whole slice including the
        // LCD refresh.
        __last = __now;
    }

    /**
     * Clamps to 0..7, so 9 becomes 7 and -2 becomes 0. Only __nspeed is set; run() applies it at
     * the start of the next slice.
     */
    public static void setSpeed(byte v) {
        __nspeed = (byte) Math.max(Math.min(v, 7), 0);
    }

    private static final byte MAX_CHIP = 8;
    /**
     * Nibble addresses of five-nibble pointers and counters in emulated memory, read with
     * read(addr, 5) and written with write(addr, 5, val).
     */
    private static final int TEMPOB = 0x806E9;
    private static final int TEMPTOP = 0x806EE;
    private static final int RSKTOP = 0x806F3;
    private static final int DSKTOP = 0x806F8;
    private static final int EDITLINE = 0x806FD;
    private static final int INTRPPTR = 0x8076B;
    private static final int SYSTEMFLAGS = 0x80F02;

    private static final int AVMEM = 0x80E9B;

    /**
     * Five-nibble prolog values; an object's first five nibbles are compared against them to
     * choose how to size it.
     */
    private static final int DOINT = 0x2614;
    private static final int DOSYMB = 0x2AB8;
    private static final int DOLNKARRY = 0x2A0A;
    private static final int DOARRY = 0x29E8;
    private static final int DOCHAR = 0x29bf;
    private static final int DOCSTR = 0x2a2c;
    private static final int DOHSTR = 0x2A4E;
    private static final int DOREAL = 0x2933;
    private static final int DOLNGREAL = 0x263A;
    private static final int DORRP = 0x2a96;
    private static final int DOMATRIX = 0x2686;
    private static final int DOCMP = 0x2977;
    private static final int DOECMP = 0x299D;
    private static final int DOLNGCMP = 0x2660;
    private static final int DOBINT = 0x2911;
    private static final int DOLIB = 0x2B40;
    private static final int DOIDNT = 0x2e48;
    private static final int DOLAM = 0x2E6D;
    private static final int DOROMP = 0x2E92;
    private static final int DOCODE = 0x2DCC;
    private static final int DOEREL = 0x2955;
    private static final int DOBAK = 0x2b62;
    private static final int DOEXT = 0x2ADA;
    private static final int DOEXT0 = 0x2b88;
    private static final int DOEXT1 = 0x2baa;
    private static final int DOEXT2 = 0x2bcc;
    private static final int DOEXT3 = 0x2bee;
    private static final int DOEXT4 = 0x2c10;
    private static final int DOLIST = 0x2A74;
    private static final int DOCOL = 0x2D9D;
    private static final int SEMI = 0x312B;
    private static final int DOTAG = 0x2AFC;
    private static final int DOGROB = 0x2B1E;
    private static final int DOFLASHP = 0x26AC;
    private static final int DOMINIFONT = 0x26fe;
    private static final int DOAPLET = 0x26D5;

    private static final int __RomType = 3;

    /**
     * Returns the address just past the object at curPtr, or curPtr itself for a SEMI, so a caller
     * walking a composite can spot its end. A prolog not listed is treated as a bare five-nibble
     * pointer. For objects with a length field, a field of 10 at curPtr + 5 gives curPtr + 15,
     * because the field counts itself but not the prolog.
     */
    public int rplSkipObject(int curPtr) {
        int opcode = read(curPtr, 5);
        int size = 7;

        switch (opcode) {

            /* prolog + length field */
            case DOINT:
            case DOAPLET:
            case DOMINIFONT:
            case DOARRY:
            case DOLNKARRY:
            case DOCSTR:
            case DOHSTR:
            case DOGROB:
            case DOLIB:
            case DOBAK:
            case DOEXT0:
                size = read(curPtr + 5, 5) + 5;
                break;

            /* two-part objects: exponent then mantissa */
            case DOLNGREAL: {
                // The first length field leads to the second part, and the second field's value is
                // added from that part's start.
                int part = read(curPtr + 5, 5) + 5;
                size = part + read(curPtr + part, 5);
                break;
            }
            case DOLNGCMP: {
                int part1 = read(curPtr + 5, 5) + 5;
                int part2 = part1 + read(curPtr + part1, 5);
                int part3 = part2 + read(curPtr + part2, 5);
                size = part3 + read(curPtr + part3, 5);
                break;
            }

            /* composites */
            case DOMATRIX:
            case DOLIST:
            case DOSYMB:
            case DOEXT:
            case DOCOL: {
                // SKIP SUBOBJECTS UNTIL SEMI
                int ptr = curPtr + 5;
                while (true) {
                    int newaddr = rplSkipObject(ptr);
                    if (ptr == newaddr) {
                        return newaddr + 5;
                    }
                    ptr = newaddr;
                }
            }

            /* fixed-size objects */
            case DOFLASHP:
                size = 12;
                break;
            case DOBINT:
                size = 10;
                break;
            case DOREAL:
                size = 21;
                break;
            case DOEREL:
                size = 26;
                break;
            case DOCMP:
                size = 37;
                break;
            case DOECMP:
                size = 47;
                break;
            case DOCHAR:
                // size keeps its initial value of 7.
                break;

            case DORRP: {
                // SKIP THE NAME FIRST, THEN THE OBJECT THAT FOLLOWS
                int ptr = curPtr + 8;
                int len = read(ptr, 5);
                if (len == 0) {
                    return ptr + 5;
                }
                ptr += len;
                return rplSkipObject(ptr + (read(ptr, 2) * 2 + 4));
            }
            case DOTAG:
            case DOIDNT:
            case DOLAM: {
                // SKIP THE NAME, THEN THE OBJECT OF A TAG; A NAME HOLDS NONE
                int nameEnd = curPtr + (read(curPtr + 5, 2) * 2 + 7);
                return opcode == DOTAG ? rplSkipObject(nameEnd) : nameEnd;
            }

            case DOEXT1:
                size = 15;
                break;
            case DOEXT2:
            case DOEXT3:
            case DOEXT4:
            case DOCODE:
                size = read(curPtr + 5, 5) + 5;
                break;
            case DOROMP:
                size = 11;
                break;
            case SEMI:
                return curPtr;

            /* default */
            default:
                return curPtr + 5;
        }
        return curPtr + size;
    }

    // returns the size of the object, 0 for SEMI, -1 if it does not fit in rstksize
    public static int rplObjectSize(int nam_objptr, int rstksize) {
        // Each read is checked against rstksize before it happens, so sizing never reads past the
        // limit; the final check also rejects fixed sizes larger than the limit.
        if (rstksize < 5) return -1;
        int opcode = read(nam_objptr, 5);
        int sizeob = 0;
        int size;

        switch (opcode) {

            case DOINT:
            case DOAPLET:
            case DOMINIFONT:
            case DOARRY:
            case DOLNKARRY:
            case DOCSTR:
            case DOHSTR:
            case DOGROB:
            case DOLIB:
            case DOBAK:
            case DOEXT0:
                if (rstksize < 10) return -1;
                size = read(nam_objptr + 5, 5) + 5;
                break;

            case DOLNGREAL: {
                if (rstksize < 10) return -1;
                int part = read(nam_objptr + 5, 5) + 5;
                if (rstksize < part + 5) return -1;
                size = part + read(nam_objptr + part, 5);
                break;
            }
            case DOLNGCMP: {
                if (rstksize < 10) return -1;
                int part1 = read(nam_objptr + 5, 5) + 5;
                if (rstksize < part1 + 5) return -1;
                int part2 = part1 + read(nam_objptr + part1, 5);
                if (rstksize < part2 + 5) return -1;
                int part3 = part2 + read(nam_objptr + part2, 5);
                if (rstksize < part3 + 5) return -1;
                size = part3 + read(nam_objptr + part3, 5);
                break;
            }

            case DOMATRIX:
            case DOLIST:
            case DOSYMB:
            case DOEXT:
            case DOCOL: {
                // ADD SUBOBJECT SIZES UNTIL THE SEMI IS REACHED
                int advance = 5;
                do {
                    sizeob += advance;
                    if (sizeob > rstksize) return -1;
                    advance = rplObjectSize(nam_objptr + sizeob, rstksize - sizeob);
                    if (advance == -1) return -1;
                } while (advance > 0);
                size = sizeob + 5; // ADD THE SEMI
                break;
            }

            case DOFLASHP:
                size = 12;
                break;
            case DOBINT:
                size = 10;
                break;
            case DOREAL:
                size = 21;
                break;
            case DOEREL:
                size = 26;
                break;
            case DOCMP:
                size = 37;
                break;
            case DOECMP:
                size = 47;
                break;
            case DOCHAR:
                size = 7;
                break;

            case DORRP: {
                // Same layout as in rplSkipObject: a zero offset gives 13 nibbles. Otherwise len
                // becomes an offset from the object start, and the name count found there must fit
                // before the enclosed object is sized against the remaining budget.
                if (rstksize < 13) return -1;
                int len = read(nam_objptr + 8, 5);
                if (len == 0) {
                    size = 13;
                    break;
                }
                len += 8;
                if (rstksize < len + 2) return -1;
                int nameEnd = len + (read(nam_objptr + len, 2) * 2 + 4);
                if (nameEnd > rstksize) return -1;
                int RObsize = rplObjectSize(nam_objptr + nameEnd, rstksize - nameEnd);
                if (RObsize == -1) return -1;
                size = nameEnd + RObsize;
                break;
            }
            case DOTAG:
            case DOIDNT:
            case DOLAM: {
                if (rstksize < 7) return -1;
                int nameEnd = read(nam_objptr + 5, 2) * 2 + 7;
                if (nameEnd > rstksize) return -1;
                // Only a tag holds an object after its name.
                int RObsize = opcode == DOTAG ? rplObjectSize(nam_objptr + nameEnd, rstksize - nameEnd) : 0;
                if (RObsize == -1) return -1;
                size = nameEnd + RObsize;
                break;
            }

            case DOEXT1:
                size = 15;
                break;
            case DOEXT2:
            case DOEXT3:
            case DOEXT4:
            case DOCODE:
                if (rstksize < 10) return -1;
                size = read(nam_objptr + 5, 5) + 5;
                break;
            case DOROMP:
                size = 11;
                break;
            case SEMI:
                size = 0;
                break;
            /* default*/
            default:
                size = 5;
                break;
        }

        return rstksize < size ? -1 : size;
    }

    /**
     * Reserves size nibbles in the temporary area by growing it by size1 and shifting the region
     * up to RSKTOP above the new block, then updates TEMPTOP, RSKTOP and AVMEM. It returns the
     * first usable address, or 0 when the new RSKTOP would pass DSKTOP. For size 10, size1 is 16:
     * one leading nibble, ten for the object and a five-nibble trailer holding 16.
     */
    public static int rplCreateTemp(int size) {
        // ALLOCATE A BLOCK OF GIVEN SIZE AT THE TOP OF TEMPOB,
        // MOVING UP WHATEVER LIES BETWEEN TEMPTOP AND RSKTOP

        int size1 = 1 + 5 + size; // +1 IS NOT TO CONFUSE WITH OFFSET 0

        int RSKTOPidx = read(RSKTOP, 5);
        int DSKTOPidx = read(DSKTOP, 5);
        int newRSKTOP = RSKTOPidx + size1;

        if (newRSKTOP > DSKTOPidx) {
            Log.d(__D_TAG, "Not enough memory free");
        }

        if (newRSKTOP > DSKTOPidx) {
            // THERE'S NO MEMORY FOR THAT!
            return 0;
        }

        int idx = read(TEMPTOP, 5);
        int newTEMPTOP = idx + size1;
        write(TEMPTOP, 5, newTEMPTOP);
        write(RSKTOP, 5, newRSKTOP);
        // Stores the free gap left after the allocation in five-nibble units: a 100-nibble gap
        // minus 16 gives 84 / 5 = 16.
        write(AVMEM, 5, (DSKTOPidx - RSKTOPidx - size1) / 5);
        if (RSKTOPidx > idx) {
            // MOVE EVERYTHING BETWEEN THE OLD TEMPTOP AND RSKTOP ABOVE THE NEW BLOCK
            byte buffer[] = new byte[RSKTOPidx - idx];
            read(idx, buffer, 0, buffer.length - 1);
            write(newTEMPTOP, buffer, 0, buffer.length - 1);
        }
        // store the block size at the end of the new block
        write(newTEMPTOP - 5, 5, size1);

        // RETURN THE POINTER TO THE ADDRESS WHERE THE OBJECT CAN BE STORED
        return idx + 1;
    }

    /**
     * Levels are five-nibble pointers from DSKTOP up to EDITLINE, with one slot not counted: a
     * 15-nibble span gives depth 2.
     */
    public static int rplDepth() {
        return (read(EDITLINE, 5) - read(DSKTOP, 5)) / 5 - 1;
    }

    /**
     * Level 1 is at DSKTOP and level n at DSKTOP + (n - 1) * 5. Returns the pointer stored there,
     * or 0 for level 0 or a level deeper than the stack.
     */
    public static int rplPick(int level) {
        if (level == 0) {
            return 0;
        }
        if (rplDepth() < level) {
            return 0;
        }
        return read(read(DSKTOP, 5) + (level - 1) * 5, 5);
    }

    /**
     * Overwrites the level 1 pointer in place, leaving the depth unchanged.
     */
    public static void rplReplace(int obj) {
        write(read(DSKTOP, 5), 5, obj);
    }

    /**
     * Inserts obj so it becomes level num: DSKTOP moves down five nibbles, AVMEM drops by one
     * slot, and old levels 1 to num - 1 each move down one slot. With num 3, old level 1 goes to
     * the new DSKTOP, old level 2 to DSKTOP + 5, and obj lands at DSKTOP + 10. It returns without
     * change when num exceeds depth + 1 or AVMEM is zero.
     */
    public static void rplPush(int num, int obj) {
        if(num>rplDepth()+1) return;
        int MOV=read(AVMEM,5);
        if(MOV==0) return;
        write(AVMEM,5,MOV-1);
        int dskt=read(DSKTOP, 5)-5;
        write(DSKTOP, 5, dskt);
        int istk=dskt;
        // shift the first num-1 levels down to make room at level num
        for(int stk=2;stk<num+1;stk++) {
            int istk_plus_5=istk+5;
            write(istk, 5, read(istk_plus_5,5));
            istk=istk_plus_5;
        }
        write(istk, 5, obj);

    }

    /**
     * Reads 13 nibbles from the given chip starting at addr, least significant first, into the low
     * 52 bits of a long.
     */
    public static long readNib13(byte bank, int addr) {
        long ret = 0;
        int i = 0;
        do {
            ret |= ((long) readNib(bank, addr++)) << i;
            i += 4;
        } while (i < 52);
        return ret;
    }

    /**
     * Only logs the address and returns 0.
     */
    public static byte flashRead(int addr) {
        Log.d(__D_TAG, String.format("read flash %05X", addr));
        return (byte) 0;
    }

    /**
     * Only logs the address and value.
     */
    public static void flashWrite(int addr, byte val) {
        Log.d(__D_TAG, String.format("write flash %05X %X", addr, val));
    }

    /**
     * Delegates to Debug.debug_desass for the given address.
     */
    public static String debug(int addr) {
        return Debug.debug_desass(addr);
    }

}
