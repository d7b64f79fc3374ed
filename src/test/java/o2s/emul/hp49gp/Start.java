package o2s.emul.hp49gp;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (mvn -B test -Dtest=Start): the app in its host, Robolectric, as a user starts it,
 * with the stand-in ROM; a few keys pressed; the screen saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        HP49GPActivity activity = Emu.start(true);
        Emu.run(3000);
        Key keypad = Emu.keypad();
        float[][] keys = { { 0.1f, 0.05f }, { 0.5f, 0.35f }, { 0.7f, 0.75f } };
        for (float[] k : keys) {
            Emu.touch(keypad, MotionEvent.ACTION_DOWN, k[0] * keypad.getWidth(), k[1] * keypad.getHeight());
            Emu.run(300);
            Emu.touch(keypad, MotionEvent.ACTION_UP, k[0] * keypad.getWidth(), k[1] * keypad.getHeight());
            Emu.run(300);
        }
        Bitmap screen = Emu.draw(activity.getWindow().getDecorView());
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen is in " + png);
        Emu.stop();
    }
}
