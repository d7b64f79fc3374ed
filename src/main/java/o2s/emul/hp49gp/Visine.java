/*
 * Turns the byte stream the calculator sends to its printer into dots on a scrolling paper bitmap,
 * and draws, saves and restores that paper. Each byte enters through __doByte, which builds one
 * 8-dot line in __line. A line feed, a full line or an ADV feed runs printLine, which shifts
 * __paper up 8 rows and copies the line into the bottom. All state is static and guarded by
 * __lock, and the latest constructed view is the one redrawn.
 */
package o2s.emul.hp49gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The paper of the infrared printer the calculator prints to, shown in the panel that
 * HP49GPActivity.createVisine builds. The paper is __heightLines printed lines of 8 dots, 166 dots
 * wide; the newest line is at the bottom and older ones scroll up.
 */
class Visine extends View {
    private static final int WIDTH = 166;
    private static final int CELL = 7;
    private static final int LINE = 24 * CELL;
    /**
     * Bytes per dot row in saved state: (166 + 7) / 8 = 21, rounding up so the last 6 dots still
     * get a byte.
     */
    private static final int BYTES = (WIDTH + 7) / 8;

    /** True once the scroll view shows the newest line; a printed line clears it. */
    public static boolean __down = false;
    /**
     * Paper length in lines; newSize keeps it equal to __paper's height / 8, and onMeasure and
     * saveStateBuff rely on that.
     */
    public static int __heightLines = 100;

    /**
     * Held by every method that reads or changes __paper, __line or the decoder fields, so a shift
     * in printLine cannot interleave with drawing or saving.
     */
    private static final Object __lock = new Object();
    private static boolean __on = false;
    private static Bitmap __paper = blank(100);
    private static final Bitmap __line = Bitmap.createBitmap(LINE, 8, Bitmap.Config.ARGB_8888);
    private static final Canvas __lineCanvas = new Canvas(__line);
    private static final Paint __font = new Paint();
    private static int __x = 0;
    private static boolean __escape = false;
    /**
     * Graphics bytes still due; while positive, each byte is a dot column, even one equal to 10 or
     * 27.
     */
    private static int __count = 0;
    private static boolean __adv = false;
    private static int __width = WIDTH;
    /**
     * Latest constructed view; the static methods redraw and schedule feeds through it.
     */
    private static Visine __view = null;

    static {
        __line.eraseColor(Color.WHITE);
        __font.setTypeface(Typeface.MONOSPACE);
        __font.setTextSize(8);
        __font.setColor(Color.BLACK);
        __font.setAntiAlias(false);
    }

    public Visine(Context context) {
        super(context);
        __view = this;
    }

    private static Bitmap blank(int lines) {
        Bitmap b = Bitmap.createBitmap(WIDTH, lines * 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        return b;
    }

    public static boolean isOn() {
        return __on;
    }

    public static void togglePower() {
        __on = !__on;
    }

    /** Empties the line being built. */
    public static void reset() {
        synchronized (__lock) {
            __line.eraseColor(Color.WHITE);
            __x = 0;
            __escape = false;
            __count = 0;
        }
    }

    /**
     * One byte from the calculator: printable characters and ESC n graphics (n bytes, each a
     * column of 8 dots, lowest bit at the top) fill the line, a line feed prints it.
     */
    public static void __doByte(short b) {
        synchronized (__lock) {
            // The return also skips the redraw below, so nothing changes on screen while the
            // printer is off.
            if (!__on) return;
            // Example: ESC, 2, 0x01, 0x80 sets __count to 2, then draws the top dot of one column
            // and the bottom dot of the next, moving __x by 2.
            if (__count > 0) {
                --__count;
                if (__x >= WIDTH) printLine();
                for (int y = 0; y < 8; y++)
                    if (((b >> y) & 1) != 0) __line.setPixel(__x, y, Color.BLACK);
                __x++;
            } else if (__escape) {
                __escape = false;
                __count = b;
            } else if (b == 27) {
                __escape = true;
            } else if (b == 10) {
                printLine();
            } else if (b >= 32 && b != 127) {
                // Wraps when a 7-dot cell would pass 168, so 24 characters fit on a line and the
                // 25th starts the next.
                if (__x + CELL > LINE) printLine();
                __lineCanvas.drawText(String.valueOf((char) b), __x, 7, __font);
                __x += CELL;
            }
        }
        if (__view != null) __view.postInvalidate();
    }

    private static void printLine() {
        // Callers hold __lock. Rows 8 to the end move up to rows 0 to h-1, then the line fills the
        // last 8 rows: at 100 lines, h = 792.
        int h = __paper.getHeight() - 8;
        int[] px = new int[WIDTH * h];
        __paper.getPixels(px, 0, WIDTH, 0, 8, WIDTH, h);
        __paper.setPixels(px, 0, WIDTH, 0, 0, WIDTH, h);
        new Canvas(__paper).drawBitmap(__line, 0, h, null);
        __line.eraseColor(Color.WHITE);
        __x = 0;
        __down = false;
    }

    /**
     * Feeds one line, flushing any half-built one, per run while ADV is held and power is on,
     * reposting itself 200 ms later; once either flag is false it returns without reposting.
     */
    private static final Runnable __feed = new Runnable() {
        public void run() {
            synchronized (__lock) {
                if (!__adv || !__on) return;
                printLine();
            }
            __view.invalidate();
            __view.postDelayed(this, 200);
        }
    };

    public static void __pressADV() {
        __adv = true;
        __feed.run();
    }

    public static void __releaseADV() {
        __adv = false;
        __view.removeCallbacks(__feed);
    }

    public static void newPaper() {
        synchronized (__lock) {
            __paper.eraseColor(Color.WHITE);
        }
        if (__view != null) __view.postInvalidate();
    }

    /** A new paper of the given lines; 100 lines where such a bitmap cannot be had. */
    public static void newSize(int lines) {
        synchronized (__lock) {
            try {
                __paper = blank(lines);
                // __heightLines changes only after blank succeeds; createBitmap rejects 0 or fewer
                // lines with IllegalArgumentException.
                __heightLines = lines;
            } catch (IllegalArgumentException | OutOfMemoryError e) {
                __paper = blank(100);
                __heightLines = 100;
            }
        }
        if (__view != null) __view.requestLayout();
    }

    public static void savePaper(OutputStream os) {
        synchronized (__lock) {
            __paper.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    public static void setSize(boolean portrait, int width, int height) {
        __width = width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height keeps the paper's shape: 100 lines at width 498 give 800 * 498 / 166 = 2400
        // pixels, three per dot.
        setMeasuredDimension(__width, __heightLines * 8 * __width / WIDTH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (__lock) {
            canvas.drawBitmap(__paper, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
        // Scrolls to the bottom once per printed line, so the user can scroll back between prints.
        if (!__down) {
            __down = true;
            ((View) getParent()).scrollTo(0, getHeight());
        }
    }

    public static boolean loadStateBuff(BufferedReader br) {
        try {
            // Reads power, line count and every dot byte before touching the paper, so a short
            // stream leaves it as it was; a missing line makes decode throw, and the catch below
            // returns false.
            boolean on = Integer.decode(br.readLine()) != 0;
            int lines = Integer.decode(br.readLine());
            byte[] dots = new byte[lines * 8 * BYTES];
            Util.readByteBuff(br, dots, 0, dots.length - 1);
            newSize(lines);
            synchronized (__lock) {
                // Bit x % 8 of byte y * 21 + x / 8 is dot (x, y), lowest bit leftmost: dot (10, 2)
                // is bit 2 of byte 43.
                for (int y = 0; y < lines * 8; y++)
                    for (int x = 0; x < WIDTH; x++)
                        if ((dots[y * BYTES + x / 8] & (1 << (x % 8))) != 0)
                            __paper.setPixel(x, y, Color.BLACK);
                __on = on;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void saveStateBuff(BufferedWriter bw) throws IOException {
        synchronized (__lock) {
            byte[] dots = new byte[__heightLines * 8 * BYTES];
            for (int y = 0; y < __heightLines * 8; y++)
                for (int x = 0; x < WIDTH; x++)
                    if (Color.red(__paper.getPixel(x, y)) < 128)
                        dots[y * BYTES + x / 8] |= 1 << (x % 8);
            bw.write((__on ? 1 : 0) + "\n");
            bw.write(__heightLines + "\n");
            Util.writeByteBuff(bw, dots, 0, dots.length - 1);
        }
    }
}
