/*
 * Exercises HelpActivity through what it shows: its visible non-button texts in view order, its
 * buttons clicked by label, and touch gestures on the root view. shown idles the main looper for a
 * second before collecting, so that posted updates have run. One test walks from the flags page to
 * command help, swipes to the next page of commands and toggles to the stack view. It then returns
 * to the flags and leaves with Back; the other test checks that a long press finishes the
 * activity.
 */
package o2s.emul.hp49gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * Built fresh for each test, since JUnit makes a new instance per test method.
     */
    private HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();

    /** The texts on screen, in order. */
    private List<String> shown() {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        List<String> out = new ArrayList<>();
        collect(help.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An invisible or gone view is skipped with its whole subtree, so texts on hidden pages
        // are never collected.
        if (v.getVisibility() != View.VISIBLE) return;
        // Button extends TextView, so button labels are left out explicitly.
        if (v instanceof TextView && !(v instanceof Button)) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            collect(((ViewGroup) v).getChildAt(i), out);
    }

    private void click(String label) {
        ArrayList<View> found = new ArrayList<>();
        help.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches any view whose text contains the label, ignoring case, and
        // every matching Button is clicked.
        for (View v : found) if (v instanceof Button) v.performClick();
    }

    /**
     * Presses at x0, lets hold ms of looper time pass, then moves in quarters 10 ms apart and
     * lifts 50 ms after the hold. gesture(300, 20, 0) moves through x = 230, 160, 90 and 20.
     */
    private void gesture(float x0, float x1, long hold) {
        long t = SystemClock.uptimeMillis();
        View root = help.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(hold, TimeUnit.MILLISECONDS);
        for (int i = 1; i <= 4; i++)
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + hold + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, 200, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + hold + 50, MotionEvent.ACTION_UP, x1, 200, 0));
    }

    @Test
    public void browsesFlagsAndCommandsThenLeaves() {
        List<String> page = shown();
        assertTrue(page.contains("Flags"));
        assertTrue(page.contains("-95"));
        // A flag's texts follow it in view order, so the entry two after "-95" belongs to the same
        // row.
        assertEquals("RPN", page.get(page.indexOf("-95") + 2));

        click("Fl/Cd");
        page = shown();
        assertTrue(page.contains("Commands Help"));
        assertEquals("Absolute value", page.get(page.indexOf("ABS") + 1));
        assertFalse(page.contains("COS"));

        // A leftward swipe of 280 px with no hold replaces ABS's page with one showing COS.
        gesture(300, 20, 0);
        page = shown();
        assertEquals("Cosine", page.get(page.indexOf("COS") + 1));
        assertFalse(page.contains("ABS"));

        click("Toggle");
        page = shown();
        assertTrue(page.contains("Commands Stack"));
        int swap = page.indexOf("COS");
        // In the stack view, the first text after a command's name is "x" and the third is
        // "COS(x)".
        assertEquals("x", page.get(swap + 1));
        assertEquals("COS(x)", page.get(swap + 3));

        click("Fl/Cd");
        assertTrue(shown().contains("Flags"));

        click("Back");
        assertTrue(help.isFinishing());
    }

    @Test
    public void longPressLeaves() {
        // A 1000 ms hold with no movement, since x0 and x1 are both 100.
        gesture(100, 100, 1000);
        assertTrue(help.isFinishing());
    }
}
