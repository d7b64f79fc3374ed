package o2s.emul.hp49gp;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @After
    public void stop() { Emu.stop(); }

    static Key keypad(View v) {
        if (v instanceof Key) return (Key) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { Key k = keypad(((ViewGroup) v).getChildAt(i)); if (k != null) return k; }
        return null;
    }

    @Test
    public void starts() throws Exception {
        HP49GPActivity a = Emu.start(true);
        System.out.println("romOk " + Saturn.getRomOk() + " A=" + Saturn.debugA() + " C=" + Saturn.debugC() + " D0=" + Saturn.debugD0() + " sleep " + Saturn.__sleep);
        System.out.println("screen " + Integer.toHexString(Lcd.__startScreen) + " menu " + Integer.toHexString(Lcd.__startMenu) + " main " + Lcd.__mainScreen + " depth " + Saturn.rplDepth());
        Bitmap b0 = Emu.draw(Lcd.__lcd);
        Key k = keypad(a.getWindow().getDecorView());
        System.out.println("keypad " + k.getWidth() + "x" + k.getHeight());
        Visine.togglePower();
        Emu.touch(k, MotionEvent.ACTION_DOWN, 5, 5);
        Emu.run(300);
        Emu.touch(k, MotionEvent.ACTION_UP, 5, 5);
        Emu.run(300);
        Bitmap b1 = Emu.draw(Lcd.__lcd);
        int diff = 0;
        for (int y = 0; y < b0.getHeight(); y++) for (int x = 0; x < b0.getWidth(); x++) if (b0.getPixel(x, y) != b1.getPixel(x, y)) diff++;
        System.out.println("diff " + diff + " sleep " + Saturn.__sleep + " C=" + Saturn.debugC());
    }
}
