/*
 * Static helpers for the emulator: hex formatting, a line-based text format for saving and
 * restoring emulator state, and screen layout and skin bitmaps. saveCalc writes a version line and
 * then each module's state in a fixed order, and loadCalc must read them back in that same order.
 * The byte, register and flag helpers each read or write exactly one line, so the modules can
 * build their state records from them. initSkin computes the layout fields from the reference
 * image and the zoom, then calls loadSkin, which scales the chosen skin images through scaleSkin.
 */
package o2s.emul.hp49gp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

class Util {

    /**
     * Device size in pixels, set by initSkin. The __h_ and __y_ fields are heights and tops on the
     * reference image. The __hd_ fields are the matching heights on the device, and __yd_key is
     * the device top of the keyboard area.
     */
    static int __height, __width;
    static int __hd_top, __hd_bot, __hd_lcd, __hd_ann, __hd_deb, __hd_key;
    static int __h_bot, __h_lcd, __h_ann, __h_deb, __h_key;
    static int __y_bot, __y_lcd, __y_ann, __y_deb, __y_key;
    static int __yd_key;
    /**
     * Square of 1.5/density; for example, density 1.5 gives 1.0 and density 3 gives 0.25.
     */
    public static float __sfont;

    static int __widthSkin, __heightSkin;
    /**
     * Skin images scaled to __widthSkin by __heightSkin, one for the up state and one for the down
     * state; replaced on every loadSkin call.
     */
    static Bitmap __skinUp = null;
    static Bitmap __skinDn = null;

    /**
     * Written as the first line of the save file; loadCalc rejects files whose version is higher
     * than this.
     */
    public static final short __VERSION = 2;
    public static Context __context;
    public static final String __saveName = "auto.49gp";

    public static int __scale = 5;
    public static float __fscale = 1.0F;

    // ==============================================================================================

    private static final String __D_TAG = "HP49+Util";

    /**
     * Digit strings indexed by a nibble value 0 to 15.
     */
    private static final String[] __hex =
    {
        "0", "1", "2", "3",
        "4", "5", "6", "7",
        "8", "9", "A", "B",
        "C", "D", "E", "F"
    };

    public static String toHex(short x)
    {
        // Formats only the low 12 bits as three digits; for example, 0x1A2F gives "A2F".
        return __hex[(x & 0xf00) >> 8] + __hex[(x & 0xf0) >> 4] + __hex[x & 0xf];
    }

    public static String toHex(int x)
    {
        return __hex[(x & 0xf000) >> 12] + __hex[(x & 0xf00) >> 8] + __hex[(x & 0xf0) >> 4] + __hex[x & 0xf];
    }

    /**
     * Each element must hold a single nibble in 0 to 15, or the table lookup throws. Element 15 is
     * printed first, so the highest index is the most significant digit.
     */
    public static String toHex(byte[] reg)
    {
        return __hex[reg[15]] + __hex[reg[14]] + __hex[reg[13]] + __hex[reg[12]] +
               __hex[reg[11]] + __hex[reg[10]] + __hex[reg[9]] + __hex[reg[8]] +
               __hex[reg[7]] + __hex[reg[6]] + __hex[reg[5]] + __hex[reg[4]] +
               __hex[reg[3]] + __hex[reg[2]] + __hex[reg[1]] + __hex[reg[0]];
    }

    private static String[] __names =
    {
        "dis0-0",
        "port0-0",
        "port1a-0",
        "port1b-0",
        "flash-0-0",
        "flash-0-1",
        "flash-0-2",
        "flash-0-3",
        "flash-0-4",
        "flash-0-5",
        "flash-0-6",
        "flash-0-7",
        "flash-0-8",
        "flash-0-9",
        "flash-0-A",
        "flash-0-B",
        "flash-0-C",
        "flash-0-D",
        "flash-0-E",
        "flash-0-F"
    };

    public static boolean doFiles()
    {
        // Creates an empty private file for each of the 20 names that does not exist yet. Existing
        // files are left untouched, and a failed create is ignored.
        for(int i = 0; i < 20; i++)
        {
            File file = new File(__context.getFilesDir(), __names[i]);
            if(!file.exists())
            {
                try
                {
                    __context.openFileOutput(__names[i], Context.MODE_PRIVATE).close();
                } catch(Exception e)
                {
                }
            }
        }
        return true;
    }

    private static boolean checkMedia()
    {
        boolean mExtStor, mExtStorRO, mExtStorAn;
        String state = Environment.getExternalStorageState();
        mExtStor = mExtStorRO = mExtStorAn = false;

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            mExtStor = mExtStorAn = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            mExtStorRO = mExtStorAn = true;
        }
        // True only when the state is MEDIA_MOUNTED; a read-only mount gives false.
        return mExtStor & mExtStorAn;
    }

    public static void readByteBuff(BufferedReader is, byte[] buff, int i, int end) throws IOException
    {
        int u;
        int l;
        int j;
        // Reads one line and takes two hex characters per byte, starting at the line's first
        // character whatever the value of i. For example, "3F" gives 3 and 'F'-48=22, which
        // becomes 15 after subtracting 7, so the byte is 0x3F. Only uppercase digits map
        // correctly, which is the form writeByteBuff produces.
        String line = is.readLine();
        for(j= 0; i<=end; i++)
        {
            u = line.charAt(j++)-48; if(u>9) u-=7;
            l = line.charAt(j++)-48; if(l>9) l-=7;
            buff[i] = (byte) ((u<<4)|l);
        }
    }

    public static void readRegBuff(BufferedReader is, byte[] buff, int i, int end) throws IOException
    {
        // Each buffer slot takes the single hex digit at the same character index in the line, so
        // the line is indexed from 0 even when i is greater than 0.
        String line = is.readLine();
        for(; i<=end; i++)
            buff[i] = (byte) ((line.charAt(i)-48 > 9) ? line.charAt(i)-48-7 : line.charAt(i)-48);
    }

    public static void readFlagBuff(BufferedReader is, boolean[] buff, int i, int end) throws IOException
    {
        // Any character other than '1' reads as false.
        String line = is.readLine();
        for(; i<=end; i++)
            buff[i] = line.charAt(i)== '1';
    }

    public static void writeByteBuff(BufferedWriter os, byte[] buff, int i, int end) throws IOException
    {
        for(; i<=end; i++)
        {
            // Masking after the shift keeps a negative byte to two digits; for example, -1 gives
            // "FF".
            os.write(__hex[(buff[i]>>4)&0xf]);
            os.write(__hex[buff[i]&0xf]);
        }
        os.write("\n");
    }

    public static void writeRegBuff(BufferedWriter os, byte[] buff, int i, int end) throws IOException
    {
        for(; i<=end; i++)
            os.write(__hex[buff[i]]);
        os.write("\n");
    }

    public static void writeFlagBuff(BufferedWriter os, boolean[] buff, int i, int end) throws IOException
    {
        for(; i<=end; i++)
            os.write((buff[i]) ? "1" : "0");
        os.write("\n");
    }

    // ==============================================================================================

    public static boolean loadCalc(boolean auto)
    {
        boolean ret = true;
        // The stream is closed also when a module fails to parse.
        try (InputStream  is = __context.openFileInput(__saveName))
        {
            // All module loaders share this one reader, so each one consumes exactly its own lines
            // from the stream.
            BufferedReader br = new BufferedReader(new InputStreamReader(is), 8192);

            // Short.decode also accepts "0x" and "#" prefixes; a missing line or a non-number
            // throws and is handled as a load failure.
            Saturn.__version = Short.decode(br.readLine());
            if (Saturn.__version > __VERSION)
            {
                ret = false;
                Saturn.setRomOk(false);
                Saturn.initBus();
            }
            else
            {
                // The order must match saveCalc. The && stops at the first module that reports
                // failure, so later modules are not read. The result of the Visine loader does not
                // affect ret.
                ret = Saturn.loadStateBuff(br) &&
                        Lcd.loadStateBuff(br) &&
                        Io.loadStateBuff(br) &&
                        Key.loadStateBuff(br);
                if (ret)
                    Visine.loadStateBuff(br);
            }
            br.close();
        } catch (Exception e)
        {
            ret = false;
        }
        // On any failure the orientation is taken from the current display and the bus is
        // reinitialised, so the emulator starts fresh.
        if (!ret)
        {
            Log.d(__D_TAG, "Error loading state");
            DisplayMetrics dm = __context.getResources().getDisplayMetrics();
            Saturn.__portrait = dm.widthPixels < dm.heightPixels;
            Toast.makeText(__context, "Error loading state", Toast.LENGTH_SHORT).show();
            Saturn.initBus();
        }
        return ret;
    }

    // ==============================================================================================

    public static boolean saveCalc()
    {
        boolean ret = false;
        // The stream is closed also when a write fails.
        try (FileOutputStream os = __context.openFileOutput(__saveName, Context.MODE_PRIVATE))
        {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os), 8192);

            // The version goes first because loadCalc decodes it before any module state.
            bw.write(String.valueOf(__VERSION) + "\n");
            // The same module order as in loadCalc.
            Saturn.saveStateBuff(bw);
            Lcd.saveStateBuff(bw);
            Io.saveStateBuff(bw);
            Key.saveStateBuff(bw);
            Visine.saveStateBuff(bw);

            bw.close();
        } catch (Exception e)
        {
            ret = true;
        }

        if(ret)
        {
            Toast.makeText(__context, "Error saving state", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    private static Bitmap scaleSkin(boolean portrait, Bitmap img)
    {
        Bitmap bmp = Bitmap.createBitmap(__widthSkin, __heightSkin, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        // Portrait stretches the whole image over the skin area.
        if(portrait)
            canvas.drawBitmap(img, null, new Rect(0, 0, __widthSkin, __heightSkin), paint);
        else
        {
            // Landscape splits the image at __widthLRef. The left part is scaled into Lcd.__width
            // and the right part into the rest. For example, with a 1280-wide reference, a
            // 1600-wide skin and an 800-wide LCD, the 695 left columns become 800 and the 585
            // right columns become 800.
            canvas.drawBitmap(img, new Rect(0, 0, __widthLRef, __heightRef),
                                   new Rect(0, 0, Lcd.__width, __heightSkin), paint);
            canvas.drawBitmap(img, new Rect(__widthLRef, 0, __widthRef, __heightRef),
                                   new Rect(Lcd.__width, 0, __widthSkin, __heightSkin), paint);
        }
        return bmp;
    }

    /**
     * Reference image size and landscape split column, overwritten by initSkin for each
     * orientation.
     */
    static int __widthRef=480, __widthLRef=0, __widthRRef=0, __heightRef=854;

    public static void loadSkin(Resources res, boolean portrait)
    {
        // The previous bitmaps are dropped before the new ones are decoded.
        __skinUp = null;
        __skinDn = null;

        if(portrait)
        {
            // Skin number 0 selects the first image set; any other value selects the second.
            if(0 == Key.__skinNum)
            {
                __skinUp = scaleSkin(portrait, BitmapFactory.decodeResource(res, R.drawable.hp49gp1up));
                __skinDn = scaleSkin(portrait, BitmapFactory.decodeResource(res, R.drawable.hp49gp1dn));
            }
            else
            {
                __skinUp = scaleSkin(portrait, BitmapFactory.decodeResource(res, R.drawable.hp49gp2up));
                __skinDn = scaleSkin(portrait, BitmapFactory.decodeResource(res, R.drawable.hp49gp2dn));
            }
        }
        else
        {
            if(0 == Key.__skinNum)
            {
                __skinUp = scaleSkin(portrait, BitmapFactory.decodeResource(res, R.drawable.hp49gpp1up));
                __skinDn = scaleSkin(portrait, BitmapFactory.decodeResource(res, R.drawable.hp49gpp1dn));
            }
            else
            {
                __skinUp = scaleSkin(portrait, BitmapFactory.decodeResource(res, R.drawable.hp49gpp2up));
                __skinDn = scaleSkin(portrait, BitmapFactory.decodeResource(res, R.drawable.hp49gpp2dn));
            }
        }
    }

    /**
     * Must run after Lcd.__zoomX is set, since the device heights are derived from it.
     */
    public static void initSkin(boolean portrait, Resources res, int w, int h, float density)
    {
        if(portrait)
        {
            // Image setups
            __widthRef = 480;
            __widthLRef = 480;
            __heightRef = 854;

            // Global postitoning
            __height = h;
            __width = w;

            // Fonts and caps
            __sfont = 1.5F/density;
            __sfont *= __sfont;

            // Offsets on reference image
            __h_ann = 24; // Annonciator
            __h_lcd = 240; // LCD
            __h_bot = 9; // Dead band
            __h_deb = 0; // Dead band
            // 854-24-240-0-9 gives 581 reference rows for the keys; the tops that follow are 0,
            // 24, 264 and 273.
            __h_key = (__heightRef - __h_ann - __h_lcd - __h_deb - __h_bot);

            __y_ann = 0; // Annonciator
            __y_lcd = __y_ann + __h_ann; // LCD
            __y_bot = __y_lcd + __h_lcd; // Dead band
            __y_deb = __y_bot + __h_bot; // Dead band
            __y_key = __y_deb + __h_deb; // Bottom 1st row

            // Scaling real image
            __y_key = 0;
            // Reference heights are scaled by zoomX/3. For example, zoomX 6 gives 48, 480 and 18,
            // leaving __hd_key = h - 546 as the skin height.
            __hd_ann = (__h_ann*Lcd.__zoomX)/3;
            __hd_lcd = (__h_lcd*Lcd.__zoomX)/3;
            __hd_deb = (__h_deb*__height)/__heightRef;
            __hd_bot = (__h_bot*Lcd.__zoomX)/3;
            __hd_key = (__height - __hd_ann - __hd_lcd - __hd_deb - __hd_bot);
            __hd_top = 0;

            __widthSkin = w;
            __heightSkin = __hd_key;

            loadSkin(res, portrait);
        }
        else
        {
            // Image setups
            __widthRef = 1280;
            // Left 695 columns of the 1280-wide image; the right part is 585 columns.
            __widthLRef = 695;
            __widthRRef = __widthRef - __widthLRef;
            __heightRef = 736;

            // Global postitoning
            __height = h;
            __width = w;

            // Fonts and caps
            __sfont = 1.5F/density;
            __sfont *= __sfont;

            // Offsets on reference image
            __h_ann = 40; // Annonciator
            __h_lcd = 400; // LCD
            __h_bot = 15; // Dead band
            __h_deb = 0; // Dead band
            // 736-40-400-0-15 gives 281, and the keyboard top on the reference image is 455.
            __h_key = (__heightRef - __h_ann - __h_lcd - __h_deb - __h_bot);

            __y_ann = 0; // Annonciator
            __y_lcd = __y_ann + __h_ann; // LCD
            __y_bot = __y_lcd + __h_lcd; // Dead band
            __y_deb = __y_bot + __h_bot; // Dead band
            __y_key = __y_deb + __h_deb; // Bottom 1st row

            // Scaling real image
            __hd_ann = (__h_ann*Lcd.__zoomX)/5;
            __hd_lcd = (__h_lcd*Lcd.__zoomX)/5;
            __hd_deb = (__h_deb*__height)/__heightRef;
            __hd_bot = (__h_bot*Lcd.__zoomX)/5;

            __hd_bot = 0;
            // Center the LCD vertically in the upper part when it is smaller than that area
            __hd_top = 0;
            // The upper area is h*455/736 device rows. For example, with h=1080 it is 667; with
            // zoomX 6 the product 546 is smaller, so __hd_top becomes (667-546)/2 = 60.
            if((Lcd.__zoomX*91) < ((h*455)/736))
            {
                __hd_top = h*455/736 - Lcd.__zoomX*91;
                __hd_top /= 2;
            }

            // Keys occupy the rest below row 455 scaled to the device; for h=1080 that is 667,
            // leaving 413 rows.
            __yd_key = (__height*455)/__heightRef;
            __hd_key = __height - __yd_key;

            __widthSkin = w;
            // In landscape the skin covers the whole screen, unlike portrait, where it covers only
            // the key area.
            __heightSkin = h;

            loadSkin(res, portrait);
        }
    }
}
