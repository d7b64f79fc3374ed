/*
 * Runs the app under Robolectric and checks each user feature end to end: keypad and LCD touches,
 * the popup menu and its dialogs, files on disk and the printer panel. Results are read back from
 * the core, drawn view bitmaps, toasts and written files. Most tests begin with Emu.start, and
 * stop ends every one with Emu.stop. Helpers build raw objects as hex nibble strings, wrap them as
 * .hp49 files and snapshot the printer paper as PNG. The menu and choose helpers reach dialogs by
 * tapping the LCD's middle, firing a popup item by id, then clicking a list item by position.
 */
package o2s.emul.hp49gp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** One test for each thing the app does, through the app itself, with the stand-in ROM. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Nibbles of three objects, which the load dialog lists as Real, Character and Global Name.
     */
    private static final String REAL = "33920" + "0000000000000210";
    private static final String CHAR = "FB920" + "14";
    private static final String NAME = "84E20" + "10" + "14";

    /** Counts the key clicks that AudioManager is asked for. */
    @Implements(AudioManager.class)
    public static class Clicks extends ShadowAudioManager {
        /**
         * Static, so tests zero it before counting; each replaced playSoundEffect adds one instead
         * of sounding.
         */
        static int count;

        @Implementation
        protected void playSoundEffect(int effectType, float volume) {
            count++;
        }
    }

    @After
    public void stop() throws Exception {
        Emu.stop();
    }

    private static HP49GPActivity app() {
        return Emu.app.get();
    }

    /** An LCD pixel of the screen area, as the LCD view draws it. */
    private static boolean lit(int x, int y) {
        // Samples the middle of LCD pixel (x, y) in the drawn view: with zoom 3, pixel 2 of a row
        // is read at __lcdL + 7. Only opaque black counts as lit.
        Bitmap b = Emu.draw(Lcd.__lcd);
        int z = Lcd.__zoomX;
        return b.getPixel((int) Lcd.__lcdL + x * z + z / 2, y * z + z / 2) == 0xFF000000;
    }

    private static void key(int action, float fx, float fy) {
        Key k = Emu.keypad();
        // Positions are fractions of the keypad's size, so the same key is hit on any screen size;
        // 1/12, 1/20 is the point the tests press most.
        Emu.touch(k, action, fx * k.getWidth(), fy * k.getHeight());
    }

    private static void tapLcd(float fx) {
        // A down and an up at the same spot make a short tap; fx picks the region, with 0.1
        // opening help, 0.5 the menu and 0.9 the printer panel in the tests below.
        Emu.touch(Lcd.__lcd, MotionEvent.ACTION_DOWN, fx * Lcd.__lcd.getWidth(), 10);
        Emu.touch(Lcd.__lcd, MotionEvent.ACTION_UP, fx * Lcd.__lcd.getWidth(), 10);
        Emu.run(0);
    }

    private static void menu(int id) {
        tapLcd(0.5f);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Fires the listener directly with the item of that id; ids 1 to 4 are Settings, Actions,
        // Tools and About as used below.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        Emu.run(0);
    }

    private static void choose(int menuId, int item) {
        menu(menuId);
        // Clicks a list item, by position, in the dialog that the menu item opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Emu.run(0);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types a name into the latest dialog and presses its OK. */
    private static void answer(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) find(d.getWindow().getDecorView(), EditText.class, null)).setText(text);
        find(d.getWindow().getDecorView(), Button.class, "OK").performClick();
        Emu.run(0);
    }

    private static View find(View v, Class<?> kind, String text) {
        // Depth-first, returning the first match in child order; a text is compared as a Button's,
        // so it is only passed together with Button.
        if (kind.isInstance(v) && (text == null || text.equals(((Button) v).getText().toString()))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), kind, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Puts an object on the RPL stack as Load on stack does. */
    private static void push(String nibbles) {
        // Allocates room for every nibble, writes each hex digit as one nibble, then pushes the
        // address.
        int at = Saturn.rplCreateTemp(nibbles.length());
        for (int i = 0; i < nibbles.length(); i++)
            Saturn.write(at + i, (byte) Character.digit(nibbles.charAt(i), 16));
        Saturn.rplPush(1, at);
    }

    private static byte[] hp49(String nibbles) {
        // Packs nibbles two per byte after the 8-byte header, low nibble first: "12" gives 0x21,
        // and 5 nibbles take (5 + 1) / 2 = 3 bytes.
        byte[] b = Arrays.copyOf("HPHP49-C".getBytes(), 8 + (nibbles.length() + 1) / 2);
        for (int i = 0; i < nibbles.length(); i++)
            b[8 + i / 2] |= Character.digit(nibbles.charAt(i), 16) << (i % 2 * 4);
        return b;
    }

    private static File files() {
        return new File(app().getExternalFilesDir(null), "files");
    }

    private static void write(File f, byte[] b) throws IOException {
        // Creates the directory first, since Files.write does not.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
    }

    private static int paperDots(byte[] png, int line) {
        Bitmap p = BitmapFactory.decodeByteArray(png, 0, png.length);
        int n = 0;
        for (int y = p.getHeight() - 8 * line - 8; y < p.getHeight() - 8 * line; y++)
            for (int x = 0; x < p.getWidth(); x++)
                if ((p.getPixel(x, y) & 0xFF) < 128) n++;
        return n;
    }

    private static byte[] paper() {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Visine.savePaper(png);
        return png.toByteArray();
    }

    @Test
    public void startRunsTheRomAndShowsAnnunciators() throws Exception {
        Emu.start(true);
        File dir = app().getFilesDir();
        assertTrue(new File(dir, "port0-0").exists());
        assertEquals(0x20000, new File(dir, "flash-0-7").length());
        assertTrue(Saturn.getRomOk());
        long calls = Saturn.__calls;
        Emu.run(500);
        assertTrue(Saturn.__calls >= calls + 10);
        assertTrue(Saturn.__sleep);
        assertTrue(Lcd.__enableLcd);
        assertEquals(0x82000, Lcd.__startScreen);
        assertEquals(72, Lcd.__mainScreen);
        // After dis0Set(8, 0) the menu area starts 72 zoomed rows below the LCD top, and the
        // screen area ends exactly there.
        Lcd.dis0Set(8, 0);
        assertEquals(Lcd.__lcdT + 72 * Lcd.__zoomX, Lcd.__menuDstRectF.top, 0);
        assertEquals(Lcd.__menuDstRectF.top, Lcd.__screenDstRectF.bottom, 0);
        Lcd.dis0Set(0, 0);

        Saturn.write(0x10B, (byte) 1);
        Emu.run(0);
        Bitmap ann = Emu.draw(Lcd.__annunciators);
        // The pixel at x must differ from the background and from the pixel 17 * z / 3 further
        // right while the nibble is 1, and must match it again once the nibble is cleared.
        int z = Lcd.__zoomX, x = (int) (Lcd.__lcdL + (14 + 8) * z / 3), y = 8 * z / 3;
        assertTrue(ann.getPixel(x, y) != 0xFFE6F0E6 && ann.getPixel(x, y) != ann.getPixel(x + 17 * z / 3, y));
        Saturn.write(0x10B, (byte) 0);
        assertEquals(ann.getPixel(x + 17 * z / 3, y), Emu.draw(Lcd.__annunciators).getPixel(x, y));
    }

    @Test
    public void withoutRomAboutTellsWhereToPutOne() throws Exception {
        Emu.start(false);
        assertFalse(Saturn.getRomOk());
        menu(4);
        assertEquals("go49gp: No rom found !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void keypadPressesKeysWithSeveralFingers() throws Exception {
        Emu.start(true);
        assertFalse(lit(0, 40));
        key(MotionEvent.ACTION_DOWN, 1 / 12f, 1 / 20f);
        Emu.run(300);
        assertTrue(lit(0, 40));
        assertEquals(0x01, Saturn.getin());

        Key k = Emu.keypad();
        // Two pointers: id 0 on the same key as before, id 1 at 0.9, 0.35.
        MotionEvent.PointerProperties[] id = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        id[0].id = 0;
        id[1].id = 1;
        at[0].x = k.getWidth() / 12f;
        at[0].y = k.getHeight() / 20f;
        at[1].x = k.getWidth() * 0.9f;
        at[1].y = k.getHeight() * 0.35f;
        for (int action : new int[] { MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP }) {
            // Pointer index 1 goes down and then up, so its bit 0x40 joins and then leaves the
            // 0x01 of the first finger.
            k.dispatchTouchEvent(MotionEvent.obtain(0, 0, action | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                    2, id, at, 0, 0, 1, 1, 0, 0, 0, 0));
            assertEquals(action == MotionEvent.ACTION_POINTER_DOWN ? 0x41 : 0x01, Saturn.getin());
        }
        key(MotionEvent.ACTION_UP, 1 / 12f, 1 / 20f);
        assertEquals(0, Saturn.getin());

        key(MotionEvent.ACTION_DOWN, 1 / 12f, 1 / 20f);
        // This time the first finger, index 0, lifts while the second holds, leaving only 0x40;
        // the final ACTION_UP carries just pointer 1.
        for (int action : new int[] { MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                MotionEvent.ACTION_POINTER_UP })
            k.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, id, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(0x40, Saturn.getin());
        k.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, Arrays.copyOfRange(id, 1, 2),
                Arrays.copyOfRange(at, 1, 2), 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(0, Saturn.getin());
        Emu.run(300);
        assertFalse(lit(48, 0));
    }

    @Test
    @Config(qualifiers = "land")
    public void keypadWorksInLandscape() throws Exception {
        Emu.start(true);
        assertFalse(Saturn.__portrait);
        Key k = Emu.keypad();
        // x lies 90% of the way across the part of the keypad view that is wider than Lcd.__width.
        float x = Lcd.__width + (k.getWidth() - Lcd.__width) * 0.9f;
        Emu.touch(k, MotionEvent.ACTION_DOWN, x, k.getHeight() / 14f);
        Emu.run(300);
        Emu.touch(k, MotionEvent.ACTION_UP, x, k.getHeight() / 14f);
        Emu.run(300);
        assertTrue(lit(48, 0));
        assertFalse(lit(0, 40));
    }

    @Test
    public void onKeyAndPressOnLetGoAgain() throws Exception {
        Emu.start(true);
        push(REAL);
        // The key at 0.1, 0.95 raises 0x8000, the same bit that setOnTouched sets in CoreTest.
        key(MotionEvent.ACTION_DOWN, 0.1f, 0.95f);
        Emu.run(300);
        assertEquals((short) 0x8000, Saturn.getin());
        assertTrue(lit(0, 68));
        key(MotionEvent.ACTION_UP, 0.1f, 0.95f);
        assertEquals(0, Saturn.getin());

        push(CHAR);
        // Actions item 0 presses that key for the core and lets it go by itself within the next
        // run.
        choose(2, 0);
        assertEquals((short) 0x8000, Saturn.getin());
        Emu.run(500);
        assertEquals(0, Saturn.getin());
        assertTrue(lit(1, 68));
        assertFalse(lit(0, 68));
    }

    @Test
    @Config(shadows = Clicks.class)
    public void keysSoundAndFeelAsSet() throws Exception {
        Emu.start(true);
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        // Reset before counting; with default settings a press vibrates for 40 ms and plays no
        // click.
        Clicks.count = 0;
        key(MotionEvent.ACTION_DOWN, 1 / 12f, 1 / 20f);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
        assertEquals(0, Clicks.count);
        Emu.run(300);
        // The pool is a private static of Lcd, read by reflection.
        java.lang.reflect.Field pool = Lcd.class.getDeclaredField("__soundP");
        pool.setAccessible(true);
        assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.ton1102s));
        assertFalse(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.ton2205s));
        key(MotionEvent.ACTION_UP, 1 / 12f, 1 / 20f);
        Emu.run(300);

        // Flipping both settings must swap the vibration for exactly one click per press.
        Saturn.__hapticFeedback = false;
        Saturn.__beepFeedback = true;
        key(MotionEvent.ACTION_DOWN, 1 / 12f, 1 / 20f);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(1, Clicks.count);
        key(MotionEvent.ACTION_UP, 1 / 12f, 1 / 20f);
    }

    @Test
    public void shortTapInTheMiddleOpensTheMenu() throws Exception {
        Emu.start(true);
        tapLcd(0.5f);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < popup.getMenu().size(); i++) titles.add(popup.getMenu().getItem(i).getTitle().toString());
        assertEquals(Arrays.asList("Settings", "Actions", "Tools", "About"), titles);
    }

    @Test
    public void settingsTakeEffectAndLast() throws Exception {
        Emu.start(true);
        int skin1 = Emu.draw(Emu.keypad()).getPixel(5, 5);
        menu(1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) d.findViewById(R.id.spinner1)).setSelection(2);
        ((Spinner) d.findViewById(R.id.spinner2)).setSelection(1);
        ((CheckBox) d.findViewById(R.id.checkBox1)).setChecked(false);
        ((CheckBox) d.findViewById(R.id.checkBox2)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.checkBox3)).setChecked(false);
        ((SeekBar) d.findViewById(R.id.seekBar1)).setProgress(15);
        // OK applies the dialog: spinner 1 at 2 sets speed 2 and spinner 2 at 1 picks skin 1. The
        // boxes turn haptic off, beep on and portrait off, and the seek bar at 15 scales fonts by
        // 2.
        d.findViewById(R.id.settings_ok).performClick();
        Emu.run(300);
        assertEquals(2, Saturn.__speed);
        assertEquals(1, Key.__skinNum);
        assertTrue(Emu.draw(Emu.keypad()).getPixel(5, 5) != skin1);
        assertFalse(Saturn.__hapticFeedback);
        assertTrue(Saturn.__beepFeedback);
        assertFalse(Saturn.__portrait);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app().getRequestedOrientation());
        assertEquals(2.0f, Util.__fscale, 0.001f);

        // Stopping and starting again must bring back every setting.
        Emu.stop();
        Emu.start(true);
        Emu.run(200);
        assertEquals(2, Saturn.__speed);
        assertEquals(1, Key.__skinNum);
        assertFalse(Saturn.__hapticFeedback);
        assertTrue(Saturn.__beepFeedback);
        assertFalse(Saturn.__portrait);
    }

    @Test
    public void resetsKeepOrLoseMemory() throws Exception {
        Emu.start(true);
        push(REAL);
        // Nibbles 0, 0, 0, 4, 8 at 0x120 to 0x124, read low nibble first, give screen start
        // 0x84000.
        for (int i = 0; i < 5; i++) Saturn.write(0x120 + i, (byte) (i == 4 ? 8 : i == 3 ? 4 : 0));
        assertEquals(0x84000, Lcd.__startScreen);
        // Actions item 1 keeps the stack and restores screen start 0x82000; item 2 empties the
        // stack; item 3 closes the app, and after the stop no state file remains.
        choose(2, 1);
        Emu.run(300);
        assertFalse(Saturn.__reset);
        assertEquals(0x82000, Lcd.__startScreen);
        assertEquals(1, Saturn.rplDepth());

        choose(2, 2);
        Emu.run(300);
        assertFalse(Saturn.__hardreset);
        assertEquals(0, Saturn.rplDepth());

        choose(2, 3);
        assertTrue(app().isFinishing());
        File state = new File(app().getFilesDir(), Util.__saveName);
        Emu.stop();
        assertFalse(state.exists());
    }

    @Test
    public void loadOnStackListsSortedFilesAndPushesOne() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Emu.start(true);
        // Before any file exists, the Tools load item reports a missing directory.
        choose(3, 0);
        assertEquals("No files directory ?", toast());

        // Written in reverse order, so the dialog must sort the names.
        for (String name : new String[] { "d.hp49", "c.hp49", "b.hp49", "a.hp49" })
            write(new File(files(), name), hp49(name.startsWith("a") ? CHAR : REAL));
        // bad.hp49 holds only the first 9 nibbles and big.hp49 holds 70010 nibbles, 70000 of them
        // zeros; x.hp49 has another header and must not be listed.
        write(new File(files(), "bad.hp49"), hp49(REAL.substring(0, 9)));
        write(new File(files(), "big.hp49"), hp49("C2A20" + "57111" + new String(new char[70000]).replace('\0', '0')));
        write(new File(files(), "x.hp49"), "HPHP48-C0000".getBytes());
        write(new File(files(), "e.hp49"), hp49(NAME));
        menu(3);
        ShadowAlertDialog tools = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        tools.clickOnItem(0);
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertArrayEquals(new CharSequence[] { "a.hp49:Character", "b.hp49:Real", "bad.hp49:Real", "big.hp49:String",
                "c.hp49:Real", "d.hp49:Real", "e.hp49:Global Name" }, items);
        // Items are clicked by sorted position: 1 is b.hp49, 2 bad.hp49, 3 big.hp49 and 6 e.hp49.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("b.hp49 loaded, press ON", toast());
        assertEquals(1, Saturn.rplDepth());
        for (int i = 0; i < REAL.length(); i++)
            assertEquals(Character.digit(REAL.charAt(i), 16), Saturn.read(Saturn.rplPick(1) + i));

        choose(3, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Unknown kind of object", toast());
        choose(3, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("Not enough free ram", toast());
        // Failed loads leave the stack depth as it was.
        assertEquals(1, Saturn.rplDepth());
        choose(3, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        assertEquals("e.hp49 loaded, press ON", toast());
        assertEquals(2, Saturn.rplDepth());
    }

    @Test
    public void saveLevelOneWritesTheObject() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Emu.start(true);
        choose(3, 1);
        assertEquals("Stack empty !!", toast());
        push(REAL);
        choose(3, 1);
        answer("one");
        assertEquals("Level 1 saved as one.hp49", toast());
        // The file must equal hp49 of the object: the header plus its packed nibbles.
        assertArrayEquals(hp49(REAL), Files.readAllBytes(new File(files(), "one.hp49").toPath()));
        push(NAME);
        choose(3, 1);
        answer("two");
        assertArrayEquals(hp49(NAME), Files.readAllBytes(new File(files(), "two.hp49").toPath()));
    }

    @Test
    public void printsAreExportedRenamedAndDeleted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Emu.start(true);
        // The right-hand tap shows the printer panel, whose Save button writes paper-00_p.png.
        tapLcd(0.9f);
        find(app().getWindow().getDecorView(), Button.class, "Save").performClick();
        assertEquals("Paper saved as paper-00_p.png", toast());
        choose(3, 2);
        // Tools item 2 copies the saved print to the external files directory.
        assertEquals("1 PRINTs exported", toast());
        assertTrue(new File(app().getExternalFilesDir(null), "paper-00_p.png").exists());

        choose(3, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A name with a slash is refused; a plain one renames the file with .png added.
        answer("my/own");
        assertEquals("Error renaming paper-00_p.png", toast());
        choose(3, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        answer("mine");
        assertEquals("paper-00_p.png renames as mine.png", toast());
        assertEquals(Arrays.asList("mine.png"), pngs());
        choose(3, 4);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("PRINT mine.png deleted", toast());
        assertTrue(pngs().isEmpty());
    }

    private static ArrayList<String> pngs() {
        ArrayList<String> out = new ArrayList<>();
        // Names of the .png files in the app's internal files directory.
        for (String f : app().fileList()) if (f.endsWith(".png")) out.add(f);
        return out;
    }

    @Test
    public void aboutShowsVersionAndSpeed() throws Exception {
        Emu.start(true);
        // Ten minutes spent stopped must not push the reported speed to 2 or more; the 7 skips the
        // length of " Speed:".
        Emu.app.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        Emu.app.restart().start().resume();
        Emu.run(500);
        menu(4);
        ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("About Go49g+ v1.3.0", about.getTitle());
        String message = about.getMessage().toString();
        assertTrue(Double.parseDouble(message.substring(message.indexOf(" Speed:") + 7).trim()) < 2);
    }

    @Test
    public void leftThirdOpensHelpUnlessAnnunciatorFiveIsOn() throws Exception {
        Emu.start(true);
        // Nibble 2 at 0x10C is cleared in finally, so a failing check cannot affect the later tap.
        Saturn.write(0x10C, (byte) 2);
        try {
            tapLcd(0.1f);
            assertEquals("No help while IO activity", toast());
            assertNull(shadowOf(app()).getNextStartedActivity());
        } finally {
            Saturn.write(0x10C, (byte) 0);
        }
        tapLcd(0.1f);
        assertEquals(HelpActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keyPressPrintsOnThePaperWhichSaves() throws Exception {
        Emu.start(true);
        // Sets 100 lines and starts this test on blank paper.
        Visine.newSize(100);
        View panel = find(app().getWindow().getDecorView(), Visine.class, null);
        // The panel's grandparent frame stays hidden until the right-hand LCD tap.
        View frame = (View) panel.getParent().getParent();
        assertEquals(View.INVISIBLE, frame.getVisibility());
        tapLcd(0.9f);
        assertEquals(View.VISIBLE, frame.getVisibility());
        // Power is static, so the Off button is pressed only when the printer is off.
        if (!Visine.isOn()) find(frame, Button.class, "Off").performClick();
        assertTrue(Visine.isOn());

        key(MotionEvent.ACTION_DOWN, 1 / 12f, 1 / 20f);
        Emu.run(300);
        key(MotionEvent.ACTION_UP, 1 / 12f, 1 / 20f);
        Emu.run(300);
        assertTrue(paperDots(paper(), 0) > 5);
        find(frame, Button.class, "Save").performClick();
        byte[] saved = Files.readAllBytes(new File(app().getFilesDir(), "paper-00_p.png").toPath());
        assertTrue(paperDots(saved, 0) > 5);
        assertEquals(0, paperDots(saved, 1));
    }

    @Test
    public void leavingSavesTheStateAndStartingRestoresIt() throws Exception {
        Emu.start(true);
        push(REAL);
        if (!Visine.isOn()) Visine.togglePower();
        Visine.newSize(100);
        // The line feed prints the text, so it reaches the paper before the snapshot.
        for (char c : "OK\n".toCharArray()) Visine.__doByte((short) c);
        byte[] printed = paper();
        // Zeroes 13 nibbles at 0x58 of chip 5, so the check below sees them set again on start.
        for (int i = 0; i < 13; i++) Saturn.writeNib((byte) 5, 0x58 + i, (byte) 0);
        File state = new File(app().getFilesDir(), Util.__saveName);
        Emu.stop();
        assertTrue(state.exists());
        // Blank paper here means the dots found after start must come from the saved state.
        Visine.newSize(100);

        Emu.start(true);
        assertEquals(1, Saturn.rplDepth());
        assertEquals(paperDots(printed, 0), paperDots(paper(), 0));
        assertTrue(paperDots(paper(), 0) > 5);
        // Wall-clock time in the same units, 8192 per second; the stored value must be within one
        // day of it, 8192 * 60 * 60 * 24.
        long now = (System.currentTimeMillis() + java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()))
                * 8192 / 1000 + 509273859686400L;
        assertTrue(Math.abs(Saturn.readNib13((byte) 5, 0x58) - now) < 8192L * 60 * 60 * 24);
    }

    @Test
    public void turningTheDeviceRebuildsTheScreen() throws Exception {
        Emu.start(true);
        assertTrue(Saturn.__portrait);
        RuntimeEnvironment.setQualifiers("+land");
        // Feeds the landscape configuration to the running activity, which must rebuild the keypad
        // at full size and keep the LCD attached.
        Emu.app.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        Emu.run(0);
        assertFalse(Saturn.__portrait);
        Key k = Emu.keypad();
        assertEquals(Util.__width, k.getWidth());
        assertEquals(Util.__height, k.getHeight());
        assertTrue(Util.__width > Util.__height);
        assertNotNull(Lcd.__lcd.getParent());
    }

    @Test
    public void debugListsTheStandInRom() throws Exception {
        Emu.core(Rom.listing());
        int lines = 0;
        for (String s : Files.readAllLines(new File("stubs/rom.lst").toPath())) {
            // Only lines with a 5-digit hex address, a hex code and text that does not start a
            // comment are checked.
            if (!s.matches("^[0-9A-F]{5}\\s+[0-9A-F]+\\s+[^;\\s].*")) continue;
            String[] part = s.split(";")[0].trim().split("\\s+", 3);
            String line = Saturn.debug(Integer.parseInt(part[0], 16));
            // Expected form: the address, the code padded to 16 columns, then the text with the
            // comment after ';' cut and trimmed.
            assertEquals(String.format("%s %-16s %s", part[0], part[1], part[2]), line);
            lines++;
        }
        assertTrue(lines > 100);
    }
}
