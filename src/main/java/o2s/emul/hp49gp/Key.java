/*
 * Turns touches on a calculator keyboard skin into key presses for the emulator, and draws each
 * key in its pressed or released state. The static setSizeP3 methods slice Util.__skinUp and
 * Util.__skinDn into per-key rectangles and bitmaps. They must run before a Key is constructed,
 * because the constructor copies Util.__skinUp and then sets both skins to null. A touch listener
 * maps each pointer to a key index through the findK3 methods. On press it passes that key's __out
 * and keyInputMask entries to Saturn.setKbdOr, and on release it passes them to Saturn.setKbdNand.
 * Drawing, invalidation and feedback always go through the view in __keys[0], and the skin choice
 * is saved and loaded as two text lines.
 */
package o2s.emul.hp49gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

class Key extends View {
    private static final String __D_TAG = "HP49+key";

    /**
     * Filled by the constructor at the index it is given. Every static drawing and feedback path
     * uses slot 0, so that view must exist before any touch, pressOn, releaseOn or refreshAll
     * call.
     */
    private static final Key __keys[] = new Key[3];

    /**
     * Skin number and file path, written by saveStateBuff and read back by loadStateBuff; a null
     * path is stored as the line None.
     */
    public static String __skinFile;
    public static int __skinNum;

    /**
     * Geometry per key index in skin pixels. The arrays have 59 entries, but the layout methods
     * fill only indices 0 to 50, and the findK3 searches never return a higher index.
     */
    private static final int keyX[] = new int[59];
    private static final int keyY[] = new int[59];
    private static final int keyWidth[] = new int[59];
    private static final int keyHeight[] = new int[59];
    /**
     * Destination rectangle of each key inside the backing bitmap of __keys[0], used both to paint
     * a key and to invalidate only that area.
     */
    private static final Rect __dst[] = new Rect[59];

    // ***** press code *****
    private static final short keyInputMask[] = new short[]{0x0001, 0x0002, 0x0004, 0x0008, 0x0010, 0x0020,
            0x0080, 0x0080, 0x0080, 0x0008, 0x0002, 0x0080, 0x0080, 0x0080,
            0x0004, 0x0001,
            0x0040, 0x0040, 0x0040, 0x0040,
            0x0040, 0x0020, 0x0020, 0x0020, 0x0020,
            0x0020, 0x0010, 0x0010, 0x0010, 0x0010,
            0x0010, 0x0008, 0x0008, 0x0008, 0x0008,
            0x0008, 0x0004, 0x0004, 0x0004, 0x0004,
            0x0004, 0x0002, 0x0002, 0x0002, 0x0002,
            0x0002, (short)0x8000, 0x0001, 0x0001, 0x0001,
            0x0001, 0x0000, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000
    };
    /**
     * Read together with keyInputMask by key index: a press hands __out[i] and keyInputMask[i] to
     * Saturn.setKbdOr, and a release hands the same pair to Saturn.setKbdNand. Index 46 is the
     * only one with mask 0x8000, and its __out value is 0, which pressOn and releaseOn repeat as
     * literals.
     */
    private static final short __out[] = new short[]{5, 5, 5, 5, 5, 5,
            5, 4, 3, 6, 6,
            2, 1, 0, 6, 6,
            4, 3, 2, 1, 0,
            4, 3, 2, 1, 0,
            4, 3, 2, 1, 0,
            7, 3, 2, 1, 0,
            7, 3, 2, 1, 0,
            7, 3, 2, 1, 0,
            0, 3, 2, 1, 0,
            0, 0, 0, 0, 0,
            0, 0, 0
    };

    // ***** images *****
    private static Bitmap upBitmaps[] = new Bitmap[59];
    /**
     * Crops of the released and pressed skins at each key's rectangle, cut by setSizeP3 and
     * painted over the backing bitmap by draw().
     */
    private static Bitmap downBitmaps[] = new Bitmap[59];

    // ***** events processing *****
    private static boolean __pressed[] = new boolean[59];
    /**
     * This is the key under each pointer id, or -1 when that pointer hit no key.
     */
    private static int __index[] = new int[10];
    /**
     * Looked up once by the first constructor and shared by every instance, since feedback()
     * reaches them through __keys[0].
     */
    private static AudioManager audioManager = null;
    private static Vibrator vibrator = null;
    /**
     * One-shot flag: a press sets it and feedback() clears it after vibrating or clicking, so one
     * press gives at most one feedback. A release also clears it.
     */
    private static boolean __down = false;

    private int keyIndex = 0;
    /**
     * Mutable backing bitmap holding the whole keyboard as drawn. onDraw copies from it, and
     * draw() paints key crops into it through canvas.
     */
    private Bitmap upBitmap = null;

    private Canvas canvas = null;
    private int height = 0;

    /**
     * Bounds of the full skin in the backing bitmap. It is passed as the destination of
     * drawBitmap, which scales the whole skin into it.
     */
    private Rect srcRect = null;
    private RectF dstRect = null;

    private Paint paint = null;

    /**
     * Portrait touch handler. It keeps one key per pointer id in __index, so several keys can be
     * held at once and each is released by the finger that pressed it.
     */
    private OnTouchListener __ontouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int index;

            // Only the masked action is switched on. For the POINTER variants, getActionIndex
            // picks which pointer's coordinates or id to use.
            switch(event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    int x = (int)(event.getX());
                    int y = (int)(event.getY());

                    index = findK3Portrait(x, y);
                    // The slot of the finger's pointer id remembers its key so that the lift can
                    // release it. A -1 (no key) makes the later release do nothing.
                    __index[event.getPointerId(0)] = index;
                    if (index >= 0) {
                        // If the key is already held, for example through pressOn on key 46, this
                        // first touch neither signals the emulator again nor gives feedback, but
                        // its pointer still remembers the key.
                        if (! __pressed[index]) {
                            __pressed[index] = true;
                            __down = true;
                            if (index == 46)
                                Saturn.setOnTouched(true);
                            Saturn.setKbdOr(__out[index], keyInputMask[index]);
                            draw(index, true);
                            feedback();
                        }
                    }
                }
                break;

                // Unlike ACTION_DOWN, this path sets the key without checking __pressed, so a
                // second finger on a held key repeats the press signal and the feedback.
                case MotionEvent.ACTION_POINTER_DOWN: {
                    int pindex = event.getActionIndex();
                    int x = (int)(event.getX(pindex));
                    int y = (int)(event.getY(pindex));

                    index = findK3Portrait(x, y);
                    // The key under this pointer is stored by pointer id, which, unlike the index,
                    // stays the same while the finger is down. __index has ten slots.
                    __index[event.getPointerId(pindex)] = index;
                    if (index >= 0) {
                        __pressed[index] = true;
                        __down = true;
                        if (index == 46)
                            Saturn.setOnTouched(true);
                        Saturn.setKbdOr(__out[index], keyInputMask[index]);
                        draw(index, true);
                        feedback();
                    }
                }
                break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // Release uses the key recorded for the last finger, not the coordinates at lift.
                    // Sliding off a key still releases the key that was pressed.
                    index = __index[event.getPointerId(0)];
                    if (index >= 0) {
                        // The __pressed check makes a second release of the same key do nothing.
                        // With two fingers on one key, the first lift releases it for both.
                        if (__pressed[index]) {
                            __pressed[index] = false;
                            __down = false;
                            if (index == 46)
                                Saturn.setOnTouched(false);
                            Saturn.setKbdNand(__out[index], keyInputMask[index]);
                            draw(index, false);
                        }
                    }
                }
                break;

                // Uses the key remembered for the lifting pointer's id, so the other fingers keep
                // their keys held.
                case MotionEvent.ACTION_POINTER_UP: {
                    int pindex = event.getActionIndex();
                    index = __index[event.getPointerId(pindex)];
                    if (index >= 0) {
                        if (__pressed[index]) {
                            __pressed[index] = false;
                            __down = false;
                            if (index == 46)
                                Saturn.setOnTouched(false);
                            Saturn.setKbdNand(__out[index], keyInputMask[index]);
                            draw(index, false);
                        }
                    }
                }
                break;

                // Movement is ignored, so a held key stays held until lift or cancel wherever the
                // finger slides.
                case MotionEvent.ACTION_MOVE:
                break;

                // Returning false leaves other actions unconsumed; every handled action returns
                // true so that later events of the gesture keep arriving.
                default:
                return false;
            }

            return true;
        }
    };

    /**
     * Same press and release logic as the portrait handler. Only the key search differs:
     * findK3Landscape, which splits the screen into the area beside the LCD and a right-hand grid.
     */
    private OnTouchListener __ontouchL = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int index;

            switch(event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    int x = (int)(event.getX());
                    int y = (int)(event.getY());

                    index = findK3Landscape(x, y);
                    __index[event.getPointerId(0)] = index;
                    if (index >= 0) {
                        if (! __pressed[index]) {
                            __pressed[index] = true;
                            __down = true;
                            if (index == 46)
                                Saturn.setOnTouched(true);
                            Saturn.setKbdOr(__out[index], keyInputMask[index]);
                            draw(index, true);
                            feedback();
                        }
                    }
                }
                break;

                case MotionEvent.ACTION_POINTER_DOWN: {
                    int pindex = event.getActionIndex();
                    int x = (int)(event.getX(pindex));
                    int y = (int)(event.getY(pindex));

                    index = findK3Landscape(x, y);
                    __index[event.getPointerId(pindex)] = index;
                    if (index >= 0) {
                        __pressed[index] = true;
                        __down = true;
                        if (index == 46)
                            Saturn.setOnTouched(true);
                        Saturn.setKbdOr(__out[index], keyInputMask[index]);
                        draw(index, true);
                        feedback();
                    }
                }
                break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    index = __index[event.getPointerId(0)];
                    if (index >= 0) {
                        if (__pressed[index]) {
                            __pressed[index] = false;
                            __down = false;
                            if (index == 46)
                                Saturn.setOnTouched(false);
                            Saturn.setKbdNand(__out[index], keyInputMask[index]);
                            draw(index, false);
                        }
                    }
                }
                break;

                case MotionEvent.ACTION_POINTER_UP: {
                    int pindex = event.getActionIndex();
                    index = __index[event.getPointerId(pindex)];
                    if (index >= 0) {
                        if (__pressed[index]) {
                            __pressed[index] = false;
                            __down = false;
                            if (index == 46)
                                Saturn.setOnTouched(false);
                            Saturn.setKbdNand(__out[index], keyInputMask[index]);
                            draw(index, false);
                        }
                    }
                }
                break;

                case MotionEvent.ACTION_MOVE:
                break;

                default:
                return false;
            }

            return true;
        }
    };

    private Rect clipRect = new Rect();
    private int width;

    /**
     * Sizes the backing bitmap to the skin: in portrait only the key area, Util.__width by
     * Util.__hd_key, and in landscape the whole Util.__width by Util.__height. This matches the
     * coordinate origin that the matching setSizeP3 method uses.
     */
    public Key(Context context, int index) {
        super(context);

        keyIndex = index;
        // Registering by index is what lets the static methods reach this instance. With three
        // slots, an index outside 0 to 2 throws here.
        __keys[keyIndex] = this;

        paint = new Paint();
        paint.setFilterBitmap(true);

        // The orientation is read from Saturn.__portrait at construction. The listener and the
        // bitmap size chosen here must agree with whichever setSizeP3 variant filled the key
        // tables.
        if (Saturn.__portrait) {
            width = Util.__width;
            height = Util.__hd_key;
            srcRect = new Rect(0, 0, width, height);

            setOnTouchListener(__ontouch);

            upBitmap = Bitmap.createBitmap(Util.__width, Util.__hd_key, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(upBitmap);
            // Scales the whole released skin into the backing bitmap. Pressed keys are later
            // painted over it piece by piece.
            canvas.drawBitmap(Util.__skinUp, null, srcRect, paint);
        } else {
            width = Util.__width;
            height = Util.__height;
            srcRect = new Rect(0, 0, width, height);

            setOnTouchListener(__ontouchL);

            upBitmap = Bitmap.createBitmap(Util.__width, Util.__height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(upBitmap);
            canvas.drawBitmap(Util.__skinUp, null, srcRect, paint);
        }
        // Both skins are dropped here, so setSizeP3 must already have cut its crops. A later
        // refreshAll needs Util.__skinUp to be set again first.
        Util.__skinUp = null;
        Util.__skinDn = null;

        // The services are fetched only while the fields are still null, so later instances reuse
        // the first context's services.
        if (audioManager == null)
            audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (vibrator == null)
            vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    // ***** init *****
    public static void setSizeP3(boolean portrait) {
        // Chooses the layout from the argument alone. The caller must pass the same orientation
        // that Saturn.__portrait will have when the Key is constructed.
        if (portrait) {
            setSizeP3Portrait();
        } else {
            setSizeP3Landscape();
        }
    }

    /**
     * Landscape layout. Keys 0 to 15 form a six-column, three-row block inside the LCD width,
     * starting at Util.__yd_key. Keys 16 to 50 fill a five-column, seven-row grid over the full
     * height to the right of the LCD.
     */
    public static void setSizeP3Landscape() {
        for (int i = 0; i < 51; i++) {
            // For i below 9, i/6 gives row 0 for keys 0 to 5 and row 1 for keys 6 to 8, which take
            // columns 0 to 2.
            if (i < 9) {
                int ir = i / 6,
                    ic = i % 6;
                keyX[i] = (Lcd.__width * ic) / 6;
                keyY[i] = Util.__yd_key + (Util.__hd_key * ir) / 3;
                keyWidth[i] = Lcd.__width / 6;
                keyHeight[i] = Util.__hd_key / 3;
            } else if (i == 9) {
                keyX[i] = (Lcd.__width * 4) / 6;
                keyY[i] = Util.__yd_key + (Util.__hd_key * 1) / 3;
                keyWidth[i] = Lcd.__width / 6;
                keyHeight[i] = Util.__hd_key / 3;
            } else if (i == 10) {
                keyX[i] = (Lcd.__width * 4) / 6;
                keyY[i] = Util.__yd_key + (Util.__hd_key * 2) / 3;
                keyWidth[i] = Lcd.__width / 6;
                keyHeight[i] = Util.__hd_key / 3;
            } else if (i < 14) {
                int ir = 2 + ((i - 11) / 6),
                    ic = (i - 11) % 6;
                keyX[i] = (Lcd.__width * ic) / 6;
                keyY[i] = Util.__yd_key + (Util.__hd_key * ir) / 3;
                keyWidth[i] = Lcd.__width / 6;
                keyHeight[i] = Util.__hd_key / 3;
            } else if (i == 14) {
                keyX[i] = (Lcd.__width * 3) / 6;
                keyY[i] = Util.__yd_key + (Util.__hd_key * 1) / 3 + Util.__hd_key / 6;
                keyWidth[i] = Lcd.__width / 6;
                keyHeight[i] = Util.__hd_key / 3;
            } else if (i == 15) {
                keyX[i] = (Lcd.__width * 5) / 6;
                keyY[i] = Util.__yd_key + (Util.__hd_key * 1) / 3 + Util.__hd_key / 6;
                keyWidth[i] = Lcd.__width / 6;
                keyHeight[i] = Util.__hd_key / 3;
            } else if (i < 51) {
                // For example, key 23 gives ir = 7 / 5 = 1 and ic = 7 % 5 = 2, so it is three
                // columns in from the LCD edge and one seventh of the height down.
                int ir = ((i - 16) / 5),
                    ic = (i - 16) % 5;
                keyX[i] = Lcd.__width + (Util.__width - Lcd.__width) * ic / 5;
                keyY[i] = Util.__height * ir / 7;
                keyWidth[i] = (Util.__width - Lcd.__width) / 5;
                keyHeight[i] = Util.__height / 7;
            }

            if (i < 51) {
                // Bitmap.createBitmap throws if the rectangle extends past the skin, so both skins
                // must cover every key rectangle computed above.
                __dst[i] = new Rect(keyX[i], keyY[i], keyX[i] + keyWidth[i], keyY[i] + keyHeight[i]);
                upBitmaps[i] = Bitmap.createBitmap(Util.__skinUp, keyX[i], keyY[i], keyWidth[i], keyHeight[i]);
                downBitmaps[i] = Bitmap.createBitmap(Util.__skinDn, keyX[i], keyY[i], keyWidth[i], keyHeight[i]);
            }
        }
    }

    /**
     * Portrait layout in a key area of height Util.__hd_key split into ten rows starting at y = 0:
     * three rows of six columns for keys 0 to 15, then seven rows of five columns for keys 16 to
     * 50.
     */
    public static void setSizeP3Portrait() {
        for (int i = 0; i < 51; i++) {
            if (i < 9) {
                int ir = i / 6,
                    ic = i % 6;
                keyX[i] = (Util.__width * ic) / 6;
                // With Util.__width 480 and Util.__hd_key 800, key 7 has ir 1 and ic 1, giving x
                // 80, y 80, width 80 and height 80.
                keyY[i] = (Util.__hd_key * ir) / 10;
                keyWidth[i] = Util.__width / 6;
                keyHeight[i] = Util.__hd_key / 10;
            } else if (i == 9) {
                keyX[i] = (Util.__width * 4) / 6;
                keyY[i] = (Util.__hd_key * 1) / 10;
                keyWidth[i] = Util.__width / 6;
                keyHeight[i] = Util.__hd_key / 10;
            } else if (i == 10) {
                keyX[i] = (Util.__width * 4) / 6;
                keyY[i] = (Util.__hd_key * 2) / 10;
                keyWidth[i] = Util.__width / 6;
                keyHeight[i] = Util.__hd_key / 10;
            } else if (i < 14) {
                int ir = 2 + ((i - 11) / 6),
                    ic = (i - 11) % 6;
                keyX[i] = (Util.__width * ic) / 6;
                keyY[i] = (Util.__hd_key * ir) / 10;
                keyWidth[i] = Util.__width / 6;
                keyHeight[i] = Util.__hd_key / 10;
            } else if (i == 14) {
                keyX[i] = (Util.__width * 3) / 6;
                // A twentieth of the key area is half of a ten-row pitch, so keys 14 and 15
                // straddle rows 1 and 2, as they do in landscape.
                keyY[i] = (Util.__hd_key * 1) / 10 + Util.__hd_key / 20;
                keyWidth[i] = Util.__width / 6;
                keyHeight[i] = Util.__hd_key / 10;
            } else if (i == 15) {
                keyX[i] = (Util.__width * 5) / 6;
                keyY[i] = (Util.__hd_key * 1) / 10 + Util.__hd_key / 20;
                keyWidth[i] = Util.__width / 6;
                keyHeight[i] = Util.__hd_key / 10;
            } else if (i < 51) {
                // Rows start at 3, below the six-column block. For example, key 23 gives ir = 3 +
                // 7 / 5 = 4 and ic = 2; with width 480 and height 800 it lands at x 192, y 320,
                // size 96 by 80.
                int ir = 3 + ((i - 16) / 5),
                    ic = (i - 16) % 5;
                keyX[i] = (Util.__width * ic) / 5;
                keyY[i] = (Util.__hd_key * ir) / 10;
                keyWidth[i] = Util.__width / 5;
                keyHeight[i] = Util.__hd_key / 10;
            }

            if (i < 51) {
                upBitmaps[i] = Bitmap.createBitmap(Util.__skinUp, keyX[i], keyY[i], keyWidth[i], keyHeight[i]);
                downBitmaps[i] = Bitmap.createBitmap(Util.__skinDn, keyX[i], keyY[i], keyWidth[i], keyHeight[i]);
                __dst[i] = new Rect(keyX[i], keyY[i], keyX[i] + keyWidth[i], keyY[i] + keyHeight[i]);
            }
        }
    }

    /**
     * Releases key 46 from code, with the same row and mask a touch release uses for that key. It
     * gives no feedback and paints no bitmap, and only asks __keys[0] to redraw the key's area.
     */
    public static void releaseOn() {
        Saturn.setOnTouched(false);
        __pressed[46] = false;
        Saturn.setKbdNand((short)0x0000, (short)0x8000);
        __keys[0].invalidate(__dst[46].left, __dst[46].top, __dst[46].right, __dst[46].bottom);
    }

    /**
     * Holds key 46 from code. Because __pressed[46] becomes true, a later single-finger
     * ACTION_DOWN on that key is skipped, while a POINTER_DOWN still sends it again.
     */
    public static void pressOn() {
        Saturn.setOnTouched(true);
        __pressed[46] = true;
        Saturn.setKbdOr((short)0x0000, (short)0x8000);
        __keys[0].invalidate(__dst[46].left, __dst[46].top, __dst[46].right, __dst[46].bottom);
    }

    // ***** events : find key *****
    private static int findK3Portrait(int x, int y) {
        // Rows are tested top-down against the next row's start, and within a row columns are
        // tested left to right against the next key's x. Each branch therefore only needs upper
        // bounds.
        if (y < keyY[6]) {
            if (x < keyX[1])
                return 0;
            if (x < keyX[2])
                return 1;
            if (x < keyX[3])
                return 2;
            if (x < keyX[4])
                return 3;
            if (x < keyX[5])
                return 4;
            return 5;
        } else if (y < keyY[11]) {
            if (x < keyX[1])
                return 6;
            if (x < keyX[2])
                return 7;
            if (x < keyX[3])
                return 8;
            // Column 3 of row 1 counts only below the top of key 14, and column 5 only below the
            // top of key 15. The rest of those cells falls through to -1.
            if (x < keyX[4]) {
                if (y > keyY[14])
                    return 14;
            } else if (x < keyX[5])
                return 9;
            else if (y > keyY[14])
                return 15;
        } else if (y < keyY[16]) {
            if (x < keyX[1])
                return 11;
            if (x < keyX[2])
                return 12;
            if (x < keyX[3])
                return 13;
            // In row 2 the same columns count only above the bottom of key 14, so a key's lower
            // half in row 2 plus its upper half in row 1 form one hit area.
            if (x < keyX[4]) {
                if (y < keyY[14] + keyHeight[14])
                    return 14;
            } else if (x < keyX[5])
                return 10;
            else if (y < keyY[14] + keyHeight[14])
                return 15;
        } else if (y < keyY[21]) {
            if (x < keyX[17])
                return 16;
            if (x < keyX[18])
                return 17;
            if (x < keyX[19])
                return 18;
            if (x < keyX[20])
                return 19;
            return 20;
        } else if (y < keyY[26]) {
            if (x < keyX[17])
                return 21;
            if (x < keyX[18])
                return 22;
            if (x < keyX[19])
                return 23;
            if (x < keyX[20])
                return 24;
            return 25;
        } else if (y < keyY[31]) {
            if (x < keyX[17])
                return 26;
            if (x < keyX[18])
                return 27;
            if (x < keyX[19])
                return 28;
            if (x < keyX[20])
                return 29;
            return 30;
        } else if (y < keyY[36]) {
            if (x < keyX[17])
                return 31;
            if (x < keyX[18])
                return 32;
            if (x < keyX[19])
                return 33;
            if (x < keyX[20])
                return 34;
            return 35;
        } else if (y < keyY[41]) {
            if (x < keyX[17])
                return 36;
            if (x < keyX[18])
                return 37;
            if (x < keyX[19])
                return 38;
            if (x < keyX[20])
                return 39;
            return 40;
        } else if (y < keyY[46]) {
            if (x < keyX[17])
                return 41;
            if (x < keyX[18])
                return 42;
            if (x < keyX[19])
                return 43;
            if (x < keyX[20])
                return 44;
            return 45;
        } else {
            // The last row has no lower bound, and the last column of each row none on the right,
            // so touches past the grid's edge still hit the nearest edge key.
            if (x < keyX[17])
                return 46;
            if (x < keyX[18])
                return 47;
            if (x < keyX[19])
                return 48;
            if (x < keyX[20])
                return 49;
            return 50;
        }

        // Reached only from the cells beside keys 14 and 15 in rows 1 and 2. A -1 stored in
        // __index makes the later release skip this pointer.
        return -1;
    }

    private static int findK3Landscape(int x, int y) {
        // Touches on the left side above Util.__yd_key return -1, so the LCD area presses nothing.
        // Everything right of the LCD width goes to the right-hand grid.
        if (x < Lcd.__width) {
            if (y > Util.__yd_key)
                return findK3Left(x, y);
        } else
            return findK3Right(x, y);

        return -1;
    }

    /**
     * The same search as the top of findK3Portrait, but its last row has no lower bound. The
     * right-hand keys are never reached from here, because findK3Landscape has already checked x.
     */
    private static int findK3Left(int x, int y) {
        if (y < keyY[6]) {
            if (x < keyX[1])
                return 0;
            if (x < keyX[2])
                return 1;
            if (x < keyX[3])
                return 2;
            if (x < keyX[4])
                return 3;
            if (x < keyX[5])
                return 4;
            return 5;
        } else if (y < keyY[11]) {
            if (x < keyX[1])
                return 6;
            if (x < keyX[2])
                return 7;
            if (x < keyX[3])
                return 8;
            if (x < keyX[4]) {
                if (y > keyY[14])
                    return 14;
            } else if (x < keyX[5])
                return 9;
            else if (y > keyY[14])
                return 15;
        } else {
            if (x < keyX[1])
                return 11;
            if (x < keyX[2])
                return 12;
            if (x < keyX[3])
                return 13;
            if (x < keyX[4]) {
                if (y < keyY[14] + keyHeight[14])
                    return 14;
            } else if (x < keyX[5])
                return 10;
            else if (y < keyY[14] + keyHeight[14])
                return 15;
        }

        return -1;
    }

    /**
     * Five-column search of keys 16 to 50 in landscape. It never returns -1: y above keyY[21]
     * falls in the first row, and x past keyX[20] falls in the last column.
     */
    private static int findK3Right(int x, int y) {
        if (y < keyY[21]) {
            if (x < keyX[17])
                return 16;
            if (x < keyX[18])
                return 17;
            if (x < keyX[19])
                return 18;
            if (x < keyX[20])
                return 19;
            return 20;
        } else if (y < keyY[26]) {
            if (x < keyX[17])
                return 21;
            if (x < keyX[18])
                return 22;
            if (x < keyX[19])
                return 23;
            if (x < keyX[20])
                return 24;
            return 25;
        } else if (y < keyY[31]) {
            if (x < keyX[17])
                return 26;
            if (x < keyX[18])
                return 27;
            if (x < keyX[19])
                return 28;
            if (x < keyX[20])
                return 29;
            return 30;
        } else if (y < keyY[36]) {
            if (x < keyX[17])
                return 31;
            if (x < keyX[18])
                return 32;
            if (x < keyX[19])
                return 33;
            if (x < keyX[20])
                return 34;
            return 35;
        } else if (y < keyY[41]) {
            if (x < keyX[17])
                return 36;
            if (x < keyX[18])
                return 37;
            if (x < keyX[19])
                return 38;
            if (x < keyX[20])
                return 39;
            return 40;
        } else if (y < keyY[46]) {
            if (x < keyX[17])
                return 41;
            if (x < keyX[18])
                return 42;
            if (x < keyX[19])
                return 43;
            if (x < keyX[20])
                return 44;
            return 45;
        } else {
            if (x < keyX[17])
                return 46;
            if (x < keyX[18])
                return 47;
            if (x < keyX[19])
                return 48;
            if (x < keyX[20])
                return 49;
            return 50;
        }
    }

    // ***** draw key *****
    private void draw(int index, boolean down) {
        // Paints into the backing bitmap of __keys[0] whichever instance this is called on. A
        // later onDraw then shows the key in its new state.
        if (down)
            __keys[0].canvas.drawBitmap(downBitmaps[index], null, __dst[index], paint);
        else
            __keys[0].canvas.drawBitmap(upBitmaps[index], null, __dst[index], paint);

        // Invalidating only the key's rectangle limits the clip bounds that onDraw copies.
        __keys[0].invalidate(__dst[index].left, __dst[index].top, __dst[index].right, __dst[index].bottom);
    }

    // ***** feedback *****
    public void bzzt() {
        // Vibrator.vibrate takes milliseconds, so this is a 40 ms pulse.
        vibrator.vibrate(40L);
    }

    public void bip() {
        // Plays the system key-click effect at half volume.
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.5f);
    }

    public static void feedback() {
        // Because __down is consumed here, at most one vibration and one click follow each press,
        // and each depends on its own Saturn setting.
        if (__down) {
            __down = false;
            if (Saturn.__hapticFeedback)
                __keys[0].bzzt();
            if (Saturn.__beepFeedback)
                __keys[0].bip();
        }
    }

    // ***** events : onDraw *****
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (dstRect == null) {
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();

            dstRect = new RectF(0, 0, w, h);
        }
        // Copies the clipped region one-to-one from the backing bitmap. Source and destination are
        // the same rectangle, so nothing is scaled and only invalidated areas are redrawn.
        canvas.getClipBounds(clipRect);
        canvas.drawBitmap(upBitmap, clipRect, clipRect, paint);
    }

    // ***** hibernate *****
    public static boolean loadStateBuff(BufferedReader br) {
        try {
            // Reads two lines: the skin number, then the skin path. A missing line, a non-numeric
            // number or a read error all land in the catch.
            __skinNum = Integer.parseInt(br.readLine());

            __skinFile = br.readLine();
            // The saved marker None stands for null, so a path that is literally None also reads
            // back as null.
            if (__skinFile.compareTo("None") == 0)
                __skinFile = null;
        } catch (Exception e) {
            // By the time this returns false, __skinNum may already hold the new value if only the
            // second line failed.
            return false;
        }

        return true;
    }

    public static void saveStateBuff(BufferedWriter bw) throws IOException {
        // Writes the same two lines, in the same order, that loadStateBuff expects.
        bw.write(__skinNum + "\n");
        if (__skinFile == null)
            bw.write("None\n");
        else
            bw.write(__skinFile + "\n");
    }

    public static void refreshAll(boolean portrait) {
        // The orientation is taken from Saturn.__portrait, not from the argument. Both branches
        // repaint the whole released skin into the backing bitmap of __keys[0], covering any
        // pressed keys drawn there.
        if (Saturn.__portrait)
            __keys[0].canvas.drawBitmap(Util.__skinUp, null, __keys[0].srcRect, __keys[0].paint);
        else
            __keys[0].canvas.drawBitmap(Util.__skinUp, null, __keys[0].srcRect, __keys[0].paint);

        // As in the constructor, the skins are dropped after use, so the caller must load
        // Util.__skinUp again before the next refresh.
        Util.__skinUp = null;
        Util.__skinDn = null;
    }
}
