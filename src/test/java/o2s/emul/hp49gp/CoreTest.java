/*
 * Drives the emulated core directly through Emu.core or Emu.start and Saturn's accessors, without
 * the app's controls. The tests cover the memory bus and its chips, ROM import, both timers,
 * keyboard lines, LCD writes, and saving and restoring state. stop ends each test with Emu.stop.
 */
package o2s.emul.hp49gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The core's chips and bus, ROM import, timers, keyboard, display hooks and saved state. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /** LC(3) #004, OUT=C, then SHUTDN and A=A+1 A for each wake. */
    private static final String SLEEPER = "32400" + "801" + "807" + "E4" + "6AFF";

    @After
    public void stop() throws Exception {
        Emu.stop();
    }

    @Test
    public void busReachesEachChip() throws Exception {
        // 0x80001 nibbles, so 0x00000, 0x40000 and 0x80000 each hold a distinct marker for the
        // bank check below.
        byte[] rom = new byte[0x80001];
        rom[0] = 1;
        rom[0x40000] = 2;
        rom[0x80000] = 3;
        Emu.core(rom);
        // With this ROM, chip 5 answers from 0x80000: bus address 0x80010 is its offset 0x10 both
        // ways, and 0xC0001 is its offset 0x40001.
        Saturn.write(0x80010, (byte) 5);
        assertEquals(5, Saturn.readNib((byte) 5, 0x10));
        Saturn.writeNib((byte) 5, 0x20, (byte) 9);
        assertEquals(9, Saturn.read(0x80020));
        Saturn.write(0xC0001, (byte) 7);
        assertEquals(7, Saturn.readNib((byte) 5, 0x40001));
        assertEquals(0, Saturn.readNib((byte) 3, 1));

        Saturn.write(0x101, (byte) 6);
        assertEquals(6, Saturn.read(0x101));
        Saturn.write(0x137, (byte) 4);
        // Nibble 4 written at 0x137 shows up as timer 1's value.
        assertEquals(4, Saturn.getTimer1hp());
        assertEquals(0, Saturn.read(0x300));

        assertEquals(1, Saturn.read(0x00000));
        assertEquals(2, Saturn.read(0x40000));
        // The read of 0x7F021 alone shifts which part of the ROM is seen: 0x00000 then shows the
        // marker from 0x40000, and 0x40000 the one from 0x80000. Writes to ROM are ignored.
        Saturn.read(0x7F021);
        assertEquals(2, Saturn.read(0x00000));
        assertEquals(3, Saturn.read(0x40000));
        assertEquals(3, Saturn.readNib((byte) 1, 0));
        Saturn.write(0x40000, (byte) 9);
        assertEquals(3, Saturn.read(0x40000));
    }

    @Test
    public void romIsImportedFromDownload() throws Exception {
        byte[] rom = new byte[0x300];
        // Varied nibbles: i = 17 gives (119 + 1) & 0xF = 8.
        for (int i = 0; i < rom.length; i++) rom[i] = (byte) ((i * 7 + i / 16) & 0xF);
        Emu.core(rom);
        assertTrue(Saturn.getRomOk());
        for (int i = 0; i < rom.length; i++) assertEquals(rom[i], Saturn.readNib((byte) 0, i));
        assertEquals(0xF, Saturn.readNib((byte) 0, rom.length));
        // Each flash bank file is 0x20000 bytes; the first and last banks are checked.
        for (String bank : new String[] { "flash-0-0", "flash-0-F" })
            assertEquals(0x20000, new File(Util.__context.getFilesDir(), bank).length());
    }

    @Test
    public void withoutRomNothingRuns() throws Exception {
        Emu.core(null);
        assertFalse(Saturn.getRomOk());
        Saturn.setTimer2ctl((byte) 1);
        Saturn.setTimer2hp(50);
        // With no ROM the run does nothing: an enabled timer 2 keeps its value of 50.
        Saturn.runInnerJni(100000, 634, false);
        assertEquals(50, Saturn.getTimer2hp());
    }

    @Test
    public void timersFallAndWake() throws Exception {
        Emu.core(Emu.nibbles(SLEEPER));
        assertTrue(Saturn.runInnerJni(100, 634, false));
        Saturn.setTimer2cycles(0);
        Saturn.setTimer1ctl((byte) 0);
        Saturn.setTimer1hp((byte) 5);
        // Steps 634 cycles at a time, at most 512 times, until timer 1 first falls.
        for (int i = 0; i < 512 && Saturn.getTimer1hp() == 5; i++) Saturn.runInnerJni(634, 634, true);
        assertEquals(4, Saturn.getTimer1hp());
        Saturn.setTimer2ctl((byte) 1);
        Saturn.setTimer2hp(1000);

        // From that fall, 100 steps take timer 2 from 1000 to 900 and 412 more take it to 488;
        // timer 1 holds at 4 after the first 100 and reads 3 after all 512.
        assertTrue(Saturn.runInnerJni(634 * 100, 634, true));
        assertEquals(900, Saturn.getTimer2hp());
        assertEquals(4, Saturn.getTimer1hp());
        Saturn.runInnerJni(634 * 412, 634, true);
        assertEquals(488, Saturn.getTimer2hp());
        assertEquals(3, Saturn.getTimer1hp());

        Saturn.setTimer2ctl((byte) 0);
        Saturn.runInnerJni(634 * 10, 634, true);
        assertEquals(488, Saturn.getTimer2hp());

        Saturn.setTimer2ctl((byte) 1);
        Saturn.setTimer2hp(3);
        // 3 minus 5 wraps to 0xFFFFFFFE in 32 bits and sets 8 in the control; A stays 0, so the
        // program did not wake.
        Saturn.runInnerJni(634 * 5, 634, true);
        assertEquals(0xFFFFFFFEL, Saturn.getTimer2hp());
        assertEquals(8 | 1, Saturn.getTimer2ctl());
        assertEquals("0000000000000000", Saturn.debugA());

        // Adding 4 to the control makes the same underflow wake the program once, and A becomes 1.
        Saturn.setTimer2ctl((byte) (4 | 1));
        Saturn.setTimer2hp(3);
        Saturn.runInnerJni(634 * 5, 634, true);
        assertEquals("0000000000000001", Saturn.debugA());
    }

    @Test
    public void keysShowForTheirOutLine() throws Exception {
        Emu.core(Emu.nibbles(SLEEPER));
        Saturn.runInnerJni(100, 634, false);
        assertEquals(0x004, Saturn.getout());
        Saturn.setKbdOr((short) 3, (short) 0x20);
        assertEquals(0, Saturn.getin());
        Saturn.setKbdOr((short) 2, (short) 0x10);
        assertEquals(0x10, Saturn.getin());
        Saturn.setKbdNand((short) 2, (short) 0x10);
        assertEquals(0, Saturn.getin());
        // The ON touch shows as 0x8000 whatever the out lines hold.
        Saturn.setOnTouched(true);
        assertEquals((short) 0x8000, Saturn.getin());
        Saturn.setOnTouched(false);
        assertEquals(0, Saturn.getin());
    }

    @Test
    public void screenAndMenuWritesReachTheLcd() throws Exception {
        Emu.start(false);
        int[] start = { 0, 0, 0, 2, 8 };
        // Nibbles 0, 0, 0, 2, 8 give screen start 0x82000, and 0, 0, 0, 0, 9 at 0x130 give menu
        // start 0x90000.
        for (int i = 0; i < 5; i++) Saturn.write(0x120 + i, (byte) start[i]);
        for (int i = 0; i < 5; i++) Saturn.write(0x130 + i, (byte) (i == 4 ? 9 : 0));
        Saturn.write(0x128, (byte) 7);
        Saturn.write(0x129, (byte) 3);
        Bitmap before = Emu.draw(Lcd.__lcd);
        // A write just before the screen and one at row 72, with rows 34 nibbles long, must leave
        // the drawn LCD unchanged.
        Saturn.write(0x81FFF, (byte) 0xF);
        Saturn.write(0x82000 + 34 * 72, (byte) 0xF);
        assertTrue(before.sameAs(Emu.draw(Lcd.__lcd)));

        // Offset 34 * 3 + 1 is row 3, nibble 1, so 0xF lights dots 4 to 7; in the menu, 0x1 at row
        // 2, nibble 0 lights only dot 0, lowest bit leftmost.
        Saturn.write(0x82000 + 34 * 3 + 1, (byte) 0xF);
        Saturn.write(0x90000 + 34 * 2, (byte) 0x1);
        Bitmap after = Emu.draw(Lcd.__lcd);
        int z = Lcd.__zoomX, left = (int) Lcd.__lcdL;
        for (int x = 0; x < 12; x++)
            assertEquals(x >= 4 && x < 8, after.getPixel(left + x * z, 3 * z) == 0xFF000000);
        assertEquals(0xFF000000, after.getPixel(left, (72 + 2) * z));
        assertTrue(after.getPixel(left + z, (72 + 2) * z) != 0xFF000000);
    }

    @Test
    public void stateIsSavedAndRestored() throws Exception {
        Emu.core(Emu.nibbles(SLEEPER));
        Saturn.runInnerJni(100, 634, false);
        Saturn.setKbdOr((short) 2, (short) 0x10);
        Saturn.setKbdNand((short) 2, (short) 0x10);
        Saturn.runInnerJni(100, 634, true);
        Saturn.write(0x80100, (byte) 0xC);
        Saturn.setTimer1hp((byte) 7);
        Saturn.setTimer2hp(12345);
        Saturn.__speed = 3;
        Saturn.__portrait = false;
        Saturn.__hapticFeedback = false;
        Saturn.__beepFeedback = true;
        // Saves after setting the CPU, memory, timers and settings, then scrambles them, so each
        // value checked after loadCalc must come from the saved file.
        Util.saveCalc();

        Saturn.write(0x80100, (byte) 0);
        Saturn.cpuInit(false);
        Saturn.setTimer1hp((byte) 1);
        Saturn.setTimer2hp(1);
        Emu.fresh();
        assertTrue(Util.loadCalc(false));
        assertEquals("0000000000000001", Saturn.debugA());
        assertEquals(0x004, Saturn.getout());
        assertEquals(0xC, Saturn.read(0x80100));
        assertEquals(7, Saturn.getTimer1hp());
        assertEquals(12345, Saturn.getTimer2hp());
        assertEquals(0x80000, Saturn.Cstart((byte) 5));
        assertTrue(Saturn.Cconfig((byte) 5));
        assertFalse(Saturn.Cconfig((byte) 7));
        // The saved speed of 3 comes back as __nspeed.
        assertEquals(3, Saturn.__nspeed);
        assertFalse(Saturn.__portrait);
        assertFalse(Saturn.__hapticFeedback);
        assertTrue(Saturn.__beepFeedback);

        // A cpu line that cannot be parsed makes the loader return false.
        assertFalse(Saturn.loadStateBuffCpu(new BufferedReader(new StringReader("cpu 1 2\n"))));
    }
}
