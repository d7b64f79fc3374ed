/*
 * Tests the printer view Visine through its static entry points. Bytes are fed to __doByte as text
 * or escape sequences, and the paper is read back by decoding the PNG that savePaper writes. A
 * pixel counts as a dot when its red value is below 128. Before each test the paper is set to 3
 * lines, the state is reset and power is turned on if it was off. The tests cover text and
 * graphics rows, wrap at full width, feeding while ADV is held, the fallback size, and state save
 * and load.
 */
package o2s.emul.hp49gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ScrollView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class VisineTest {
    @Before
    public void on() {
        // Three lines of paper decode as 166 by 24 pixels, 8 rows per line.
        Visine.newSize(3);
        Visine.reset();
        if (!Visine.isOn()) Visine.togglePower();
    }

    private static void send(int... bytes) {
        for (int b : bytes) Visine.__doByte((short) b);
    }

    private static void send(String s) {
        for (char c : s.toCharArray()) Visine.__doByte((short) c);
    }

    private static Bitmap paper() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Visine.savePaper(png);
        byte[] b = png.toByteArray();
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    private static boolean dot(Bitmap p, int x, int y) {
        // Dark pixels have a low red value, and a dark pixel is a printed dot.
        return Color.red(p.getPixel(x, y)) < 128;
    }

    /**
     * x1 and y1 are exclusive, so dots(p, 0, 1, 16, 24) covers column 0 of the bottom line.
     */
    private static int dots(Bitmap p, int x0, int x1, int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (dot(p, x, y)) n++;
        return n;
    }

    @Test
    public void printsTextAndGraphicsLineByLine() {
        send("A\n");
        // ESC, a count of 3, three graphic columns, then a line feed. The asserts below show bit 0
        // as the top dot: 0x01 gives y = 16 in column 0, 0x80 gives y = 23 in column 1, and 0xFF
        // fills all of column 2.
        send(27, 3, 0x01, 0x80, 0xFF, 10);
        Bitmap p = paper();
        assertEquals(166, p.getWidth());
        assertEquals(24, p.getHeight());
        // The newest line lands at the bottom and pushes older ones up, so the top line is blank,
        // the A is in rows 8 to 16 and the graphics are in rows 16 to 24.
        assertEquals(0, dots(p, 0, 166, 0, 8));
        assertTrue(dots(p, 0, 7, 8, 16) > 4);
        assertEquals(0, dots(p, 7, 166, 8, 16));
        assertTrue(dot(p, 0, 16));
        assertEquals(1, dots(p, 0, 1, 16, 24));
        assertTrue(dot(p, 1, 23));
        assertEquals(1, dots(p, 1, 2, 16, 24));
        assertEquals(8, dots(p, 2, 3, 16, 24));
        assertEquals(0, dots(p, 3, 166, 16, 24));

        Visine.togglePower();
        send("B\n");
        // While power is off, "B\n" changes no dot, whether counted on the whole paper or on the
        // bottom line.
        assertEquals(dots(p, 0, 166, 0, 24), dots(paper(), 0, 166, 0, 24));
        assertEquals(dots(p, 0, 166, 16, 24), dots(paper(), 0, 166, 16, 24));
    }

    @Test
    public void fullLinesPrintThemselves() {
        send("MMMMMMMMMMMMMMMMMMMMMMMMM");
        Bitmap p = paper();
        // No line feed was sent, yet the row of M's reaches the paper once the line is full.
        assertTrue(dots(p, 0, 166, 16, 24) > 24 * 4);
        Visine.reset();
        int[] run = new int[170];
        run[0] = 27;
        run[1] = 167;
        // 167 graphic columns, all empty except the last two; the 166th fills column 165 of one
        // line, and the 167th no longer fits in 166 pixels.
        run[167] = run[168] = 0xFF;
        run[169] = 10;
        send(run);
        p = paper();
        assertEquals(8, dots(p, 165, 166, 8, 16));
        assertEquals(8, dots(p, 0, 166, 8, 16));
        // The column that did not fit starts a new line at column 0, and the line feed then prints
        // it.
        assertEquals(8, dots(p, 0, 1, 16, 24));
        assertEquals(8, dots(p, 0, 166, 16, 24));
    }

    @Test
    public void advFeedsWhileHeldAndSizeFallsBackTo100() {
        Activity panel = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollView scroll = new ScrollView(panel);
        scroll.addView(new Visine(panel));
        // A Visine view is attached inside a ScrollView of a running activity before ADV is
        // pressed.
        panel.setContentView(scroll);
        send("A\n");
        Visine.__pressADV();
        // Pressing ADV feeds one line at once, so the A moves up from the bottom line into rows 8
        // to 16.
        assertTrue(dots(paper(), 0, 166, 8, 16) > 4);
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        Visine.__releaseADV();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        // 500 ms held and 500 ms after release feed the A off the three-line paper.
        assertEquals(0, dots(paper(), 0, 166, 0, 24));

        Visine.newSize(0);
        assertEquals(100, Visine.__heightLines);
        // A size of 0 falls back to 100 lines, and at 8 rows per line the paper is 800 pixels
        // high.
        assertEquals(800, paper().getHeight());
    }

    @Test
    public void stateKeepsPowerSizeAndPaper() throws Exception {
        send("HELLO\n");
        Bitmap before = paper();
        StringWriter saved = new StringWriter();
        BufferedWriter bw = new BufferedWriter(saved);
        Visine.saveStateBuff(bw);
        bw.flush();

        // Size and power are both changed after saving, so the load must be what restores them.
        Visine.newSize(5);
        Visine.togglePower();
        assertTrue(Visine.loadStateBuff(new BufferedReader(new StringReader(saved.toString()))));
        assertTrue(Visine.isOn());
        assertEquals(3, Visine.__heightLines);
        Bitmap after = paper();
        for (int y = 0; y < 24; y++)
            for (int x = 0; x < 166; x++)
                assertEquals(dot(before, x, y), dot(after, x, y));

        // A short state text is rejected, and the load reports false.
        assertFalse(Visine.loadStateBuff(new BufferedReader(new StringReader("1\n3\n00\n"))));
    }
}
