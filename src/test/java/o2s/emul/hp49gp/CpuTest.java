/*
 * Runs short Saturn machine-code programs, written as hex nibble strings, through the native core
 * and checks registers, memory, the CRC and chip configuration afterwards. Each test calls load,
 * which packs the nibbles into the ROM file and rebuilds bus and CPU through Emu.core. It then
 * calls run one or more times and reads state back through Saturn's debug accessors. The sleep
 * field carries the CPU's sleep state from one slice to the next. After each test, Emu.stop tears
 * the core down so the next test starts again from reset static state.
 */
package o2s.emul.hp49gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Short programs in a packed ROM, run through Saturn.runInnerJni. */
@RunWith(RobolectricTestRunner.class)
public class CpuTest {
    /** GONC over B=B+1 A: counts a carry in B. */
    private static final String CARRY = "540" + "E5";
    /**
     * Appended after each program's main sequence; in subroutineCallsReturn the subroutine body is
     * placed after it.
     */
    private static final String HALT = "6FFF";

    /**
     * Emu.stop flushes the cached chip, clears the ON touch and applies setKbdNand to every
     * keyboard row, so keys a test sets are gone before the next test.
     */
    @After
    public void stop() throws Exception {
        Emu.stop();
    }

    /**
     * JUnit builds a new instance for each test method, so every test's first slice starts awake.
     */
    private boolean sleep;

    /**
     * Spaces only group the hex for reading; they are stripped before each digit becomes one
     * nibble, so "318F DA" loads six nibbles.
     */
    private static void load(String program) throws Exception {
        Emu.core(Emu.nibbles(program.replace(" ", "")));
    }

    /** One slice, asleep or not as the last one left the CPU, as Saturn.run passes it. */
    private boolean run() {
        // Storing the result means the next call resumes in the state this slice ended in, which
        // shutdownSleepsUntilAKey depends on.
        return sleep = Saturn.runInnerJni(2000, 634, sleep);
    }

    @Test
    public void fieldArithmeticCarriesInHexAndDecimal() throws Exception {
        // B counts how many of the three additions set the carry, because CARRY follows each one;
        // the expected 3 means all of them did.
        load("318F DA 31A0 A6A" + CARRY + "05 3159 D7 3170 A63" + CARRY + "3130 B63" + CARRY + HALT);
        run();
        assertEquals("0000000000000002", Saturn.debugA());
        assertEquals("0000000000000099", Saturn.debugD());
        assertEquals("0000000000000003", Saturn.debugB());
    }

    @Test
    public void subroutineCallsReturn() throws Exception {
        load("7C00 E7" + HALT + "000000 E4 01");
        run();
        assertEquals("0000000000000001", Saturn.debugA());
        assertEquals("0000000000000001", Saturn.debugD());
    }

    @Test
    public void testsBranchWhenTrueOnly() throws Exception {
        load("8A0 40 E6 8A4 40 E7" + HALT);
        run();
        assertEquals("0000000000000000", Saturn.debugC());
        assertEquals("0000000000000001", Saturn.debugD());
    }

    @Test
    public void dataMovesAsDisassembled() throws Exception {
        // Every instruction is checked twice: first against its disassembly, then through the
        // memory and pointer state it leaves behind.
        load("1B00108 33DCBA 144 1F20108 14B 174 15D2" + HALT);
        // Expected disassembly, in program order; each line must end the text Saturn.debug gives
        // for that instruction's address.
        String[] listing = { "D0=(5) #80100", "LC(4) #ABCD", "DAT0=C A", "D1=(5) #80102", "A=DAT1 B",
                "D1=D1+ 5", "DAT1=C 3" };
        int addr = 0;
        for (String line : listing) {
            String text = Saturn.debug(addr);
            assertTrue(text, text.endsWith(" " + line));
            // Columns 6 to 21 of the disassembly hold the instruction's own hex digits, so their
            // count is its length in nibbles: "1B00108" moves addr from 0 to 7.
            addr += text.substring(6, 22).trim().length();
        }
        run();
        // DAT0=C A stores C's five low nibbles, ABCD, lowest first as D C B A 0 at 0x80100; DAT1=C
        // 3 stores D C B at 0x80107, which D1=D1+ 5 reached from 0x80102.
        int[] mem = { 0xD, 0xC, 0xB, 0xA, 0, 0, 0, 0xD, 0xC, 0xB, 0 };
        for (int i = 0; i < mem.length; i++) assertEquals(mem[i], Saturn.read(0x80100 + i));
        // A=DAT1 B reads the two nibbles at 0x80102 and 0x80103, B then A, so A holds 0xAB.
        assertEquals("00000000000000AB", Saturn.debugA());
        assertEquals("80100", Saturn.debugD0());
        assertEquals("80107", Saturn.debugD1());
    }

    @Test
    public void shiftsSetStickyBit() throws Exception {
        load("301 F6 832 40 E7 822 302 81E 832 40 E5" + HALT);
        run();
        assertEquals("0000000000000001", Saturn.debugD());
        assertEquals("0000000000000000", Saturn.debugB());
        assertEquals("0000000000000001", Saturn.debugC());
    }

    @Test
    public void pointerFieldsFollowP() throws Exception {
        load("23 307 A8A B14" + HALT);
        run();
        assertEquals("0000000000007000", Saturn.debugC());
        assertEquals("0000000000007001", Saturn.debugA());
    }

    @Test
    public void inReadsTheKeysOfTheOutLines() throws Exception {
        load("32010 801 802" + HALT);
        Saturn.setKbdOr((short) 4, (short) 0x21);
        Saturn.setKbdOr((short) 5, (short) 0x02);
        run();
        // Rows 4 and 5 hold 0x21 and 0x02, and A gets 0x21 rather than their OR, 0x23, so row 5
        // did not take part in the read.
        assertEquals("0000000000000021", Saturn.debugA());
    }

    @Test
    public void shutdownSleepsUntilAKey() throws Exception {
        load("807 E4" + HALT);
        // Both slices report sleep with no key down, so the CPU stays asleep across slices.
        assertTrue(run());
        assertTrue(run());
        assertEquals("0000000000000000", Saturn.debugA());
        Saturn.setKbdOr((short) 0, (short) 1);
        // A bit in row 0 makes the next slice report awake, and A then shows that execution
        // continued after the shutdown.
        assertFalse(run());
        assertEquals("0000000000000001", Saturn.debugA());
    }

    @Test
    public void everyNibbleReadFeedsTheCrc() throws Exception {
        load("1B00108 142 1B00010 15E3" + HALT);
        int[] data = { 3, 0xA, 7, 0, 0xF };
        for (int i = 0; i < data.length; i++) Saturn.write(0x80100 + i, (byte) data[i]);
        // then 4 nibbles of erased flash
        Saturn.setCrc((short) 0x1234);
        run();
        // Recomputes the expected CRC from the seed over the nine nibbles read. The first step,
        // with n = 3, gives (0x1234 ^ 3) & 0xF = 7, 7 * 0x1081 = 0x7387, then 0x123 ^ 0x7387 =
        // 0x72A4.
        int crc = 0x1234;
        for (int n : new int[] { 3, 0xA, 7, 0, 0xF, 0xF, 0xF, 0xF, 0xF })
            crc = (crc >> 4) ^ (((crc ^ n) & 0xF) * 0x1081);
        assertEquals(crc & 0xFFFF, Saturn.getCrc(false) & 0xFFFF);
        // Reading 0x104 must give the CRC's lowest nibble, and reading 0x107 its highest.
        assertEquals(crc & 0xF, Saturn.read(0x104));
        assertEquals((crc >> 12) & 0xF, Saturn.read(0x107));
    }

    @Test
    public void chipsAreConfiguredByTheirIds() throws Exception {
        load("80A 806 D7 805 3400100 805 806 D5 805 805 1B01008 307 15C0 3400008 804" + HALT);
        run();
        assertEquals("0000000000000019", Saturn.debugD());
        assertEquals("0000000000080003", Saturn.debugB());
        assertEquals(0x100, Saturn.Cstart((byte) 6));
        assertFalse(Saturn.Cconfig((byte) 5));
        assertEquals(0, Saturn.read(0x80010));
        // readNib reads chip 5 by its id and sees 7 at offset 0x10, while the bus read of 0x80010
        // above returns 0.
        assertEquals(7, Saturn.readNib((byte) 5, 0x10));
    }

    @Test
    public void interruptsGoTo0000FAndReturn() throws Exception {
        load("6F10 00000000000 E7 0F 000000000000 32100 801 808F" + HALT);
        Saturn.setKbdOr((short) 0, (short) 1);
        run();
        // A key is already down in row 0, but D is still 0 after the first slice.
        assertEquals("0000000000000000", Saturn.debugD());
        Saturn.setinterrupt(true);
        run();
        run();
        // Once setinterrupt is called, two slices are enough for D to reach 1.
        assertEquals("0000000000000001", Saturn.debugD());
        Saturn.setOnTouched(true);
        run();
        // Touching ON gives one more pass, which takes D to 2.
        assertEquals("0000000000000002", Saturn.debugD());
    }
}
