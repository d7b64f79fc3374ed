/*
 * Drives the app and its native emulator core inside Robolectric for tests and for the start run.
 * fresh resets the static fields of Saturn and Key that only a new process would clear. That lets
 * start (the whole activity, with the listing ROM if asked) and core (bus and CPU alone, with
 * given nibbles) begin from the same state. run advances the main looper in 100 ms steps and waits
 * for the core's call counter after each step. stop undoes either start or core, joining the
 * display thread and resetting keyboard and ON state. keypad, touch and draw find the Key view,
 * send it touches and capture a view.
 */
package o2s.emul.hp49gp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a user does and lets its core run, for the start and the tests. */
final class Emu {
    /**
     * Set only by start; stop destroys and nulls it, so tests that use only core leave it null.
     */
    static ActivityController<HP49GPActivity> app;

    /** A new process: the static state that only a process start clears. */
    static void fresh() throws Exception {
        // Forces the activity class's static initialisation to run now, before the fields below
        // are reset, rather than later on first use.
        Class.forName(HP49GPActivity.class.getName());
        Saturn.setTimer1hp((byte) 0);
        Saturn.setTimer1ctl((byte) 0);
        Saturn.setTimer2hp(0);
        Saturn.setTimer2ctl((byte) 0);
        Saturn.setTimer2cycles(0);
        Saturn.__valid = false;
        Saturn.__saturn = null;
        Saturn.__kill = false;
        Saturn.__sleep = false;
        Saturn.__speed = Saturn.__nspeed = 0;
        Saturn.__portrait = true;
        Saturn.__hapticFeedback = true;
        Saturn.__beepFeedback = false;
        Key.__skinNum = 0;
        // Key keeps these services in private static fields; they are nulled by reflection, and a
        // missing field fails as an AssertionError.
        for (String service : new String[] { "audioManager", "vibrator" }) {
            try {
                java.lang.reflect.Field f = Key.class.getDeclaredField(service);
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    static HP49GPActivity start(boolean rom) throws Exception {
        fresh();
        // The ROM file is written before the activity is built and set up.
        if (rom) Rom.install(Rom.listing());
        // The storage permission is granted before setup, so it is already held when the activity
        // is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app = Robolectric.buildActivity(HP49GPActivity.class).setup();
        // 500 ms of scheduled time passes before the activity is handed back, so its core has
        // begun running.
        run(500);
        return app.get();
    }

    /** The core alone, joined as HP49GPActivity.onCreate joins it, with the ROM given if any. */
    static void core(byte[] rom) throws Exception {
        fresh();
        Util.__context = RuntimeEnvironment.getApplication();
        Util.doFiles();
        Saturn.setDataDir(Util.__context.getFilesDir().getAbsolutePath() + "/");
        Saturn.setDownloadDir(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + Environment.DIRECTORY_DOWNLOADS);
        // Rom.install writes into external Download, the same directory just given to
        // setDownloadDir, and it does so before initBus and cpuInit.
        if (rom != null) Rom.install(rom);
        Saturn.initBus();
        Saturn.cpuInit(false);
    }

    /** Nibbles from hex digits, lowest address first. */
    static byte[] nibbles(String hex) {
        byte[] n = new byte[hex.length()];
        // Character.digit gives -1 for any non-hex character, so callers strip spaces first.
        for (int i = 0; i < n.length; i++) n[i] = (byte) Character.digit(hex.charAt(i), 16);
        return n;
    }

    /** Stops the app the way leaving it does, then ends what a process end ends. */
    static void stop() throws Exception {
        // Walks the activity through pause, stop and destroy in the order leaving the app does.
        if (app != null) app.pause().stop().destroy();
        app = null;
        Lcd.kill();
        // Lcd keeps its display thread in a private static field; interrupting and joining it
        // means no drawing thread is still running when the next test starts.
        java.lang.reflect.Field display = Lcd.class.getDeclaredField("__display");
        display.setAccessible(true);
        Thread thread = (Thread) display.get(null);
        if (thread != null) {
            thread.interrupt();
            thread.join();
        }
        Saturn.flushCacheChip();
        Saturn.setOnTouched(false);
        // Rows 0 to 8 each get setKbdNand with every bit set, undoing keys a test gave with
        // setKbdOr.
        for (short row = 0; row < 9; row++) Saturn.setKbdNand(row, (short) -1);
    }

    /** Lets ms of emulated time pass, in slices of the app's own scheduler. */
    static void run(long ms) {
        // The time runs in 100 ms steps and is rounded up, so run(250) idles three times.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            long c = Saturn.__calls;
            // Waits until the core has counted two more calls, or until its counter has fallen
            // below the value read before the step; await caps the wait at 5 s.
            await(() -> Saturn.__calls >= c + 2 || Saturn.__calls < c);
        }
        // One last idle runs whatever the final step posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 5 ms for up to 5 s and returns without error on a timeout or an interrupt;
     * callers check state afterwards instead.
     */
    static void await(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 5000;
        while (!ok.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static Key keypad() {
        return find(app.get().getWindow().getDecorView());
    }

    /**
     * Searches depth-first and returns the first Key in child order, or null if the tree has none.
     */
    private static Key find(View v) {
        if (v instanceof Key) return (Key) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Key k = find(((ViewGroup) v).getChildAt(i));
            if (k != null) return k;
        }
        return null;
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; the event is recycled once
        // dispatch returns.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static Bitmap draw(View v) {
        // Bitmap.createBitmap throws for a zero width or height, so the view must already be laid
        // out.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }
}
