/*
 * Shows a full-screen help browser with three pages: a table of flags, and for commands either a
 * description table or a stack-effect table, one letter bucket at a time. doIndex reads the
 * command resource once into 28 letter buckets, and setFrame builds or reuses a cached ScrollView
 * of TableLayout rows for the current page and letter. Two stacked frames take turns: a transition
 * fills the hidden frame, swaps the two references, and slides one out while the other slides in,
 * emptying the old frame when its animation ends. Buttons switch between flags and commands or
 * between the two command views, and horizontal flings step through letters on the command pages.
 */
package o2s.emul.hp49gp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Implements the gesture listener itself, so the one GestureDetector created in onCreate routes
 * flings, scrolls and long presses back into this activity.
 */
public class HelpActivity extends Activity
       implements GestureDetector.OnGestureListener {

   private static final String __D_TAG     = "Help+Act";

   /**
    * Screen width in pixels from the display metrics read in onCreate; it fixes the title cell
    * width and the width images are scaled to.
    */
   private int                 __width;

   /**
    * Current page: 0 is the flags table, 1 the command descriptions, 2 the command stack effects.
    * Every shown setFrame call passes it as the page to build, and the buttons change it before
    * each transition.
    */
   private int                 __page      = 0;
   /**
    * Root view holding both page frames and the three buttons; it is non-null once onCreate has
    * built the layout, which keeps that build from running twice.
    */
   private FrameLayout         __frame     = null;
   /**
    * __frameVis and __frameInvis name the two page layers stacked in __frame; each transition
    * fills the hidden one and then swaps the references, so after the swap __frameVis is the frame
    * sliding in.
    */
   private FrameLayout         __frameVis  = null;
   private FrameLayout         __frameInvis  = null;

   /**
    * Bucket index into __helpC for the command pages, 0 to 27; prevLetter and nextLetter move it
    * and stop only on a filled bucket.
    */
   private int                 __letter    = 0;
   /**
    * Command records grouped by letter: indices 0 to 25 follow the letters A to Z, and 27 holds
    * everything from the first name starting with '+' to the end. Each element is a String[4] of
    * name, description, stack before and stack after; buckets doIndex never opens stay null.
    */
   private ArrayList[]         __helpC     = new ArrayList[28];

  /**
   * Flags page, built on first use and reused afterwards.
   */
  private ScrollView          __scrollFlags  = null;
  /**
   * Cached command pages per bucket, indexed like __letter: __scrollHelp1 for the description view
   * (page 1), __scrollHelp2 for the stack view (page 2). Each is built on first visit and, being a
   * single view, can sit in only one frame at a time.
   */
  private ScrollView[]         __scrollHelp1 = new ScrollView[28];
  private ScrollView[]         __scrollHelp2 = new ScrollView[28];


   /**
    * Set once doIndex has read the whole resource; setFrame calls doIndex again while it is false,
    * which also happens after an IOException.
    */
   private boolean             __indexOk       = false;


   /**
    * Created at the end of onCreate with this activity as its listener, and fed from
    * dispatchTouchEvent and onTouchEvent.
    */
   private GestureDetector     detector   = null;

   /**
    * Reads the command resource as records of four lines and files them into __helpC buckets. x is
    * the bucket being filled and _x the highest letter code seen so far, starting at 'A' (65), so
    * bucket 0 exists before the first record.
    */
   private void doIndex() {
      InputStream ins = getResources().
               openRawResource(R.raw.h_cmds);
      BufferedReader reader = new BufferedReader(new InputStreamReader(ins), 8192);
   
      String []l = new String[4];

      try {
         int x;
         int _x = 65;
         String _l;

         // case 0 -> A
         x=0;
         __helpC[x] = new ArrayList();
         
         while (true) {
            l[0] = reader.readLine();
            if (l[0] == null) break;
            // Names are compared in upper case, so a lower-case name is filed with its capital
            // letter.
            _l = l[0].toUpperCase();
            
            // Once the '+' record has switched to bucket 27, every later record goes there without
            // its name being looked at.
            if (x != 27) { // case end
               // parse command
               int c = _l.codePointAt(0);
               // A name not starting with A to Z either opens the symbol bucket on '+' or is filed
               // by its second character instead.
               if ((c < 65) || (c > 90)) {
                  // '+' is code 43, below any letter, so the check below leaves x at 27.
                  if (c == '+') {
                     // symbols ... start -> 27
                     x = 27;
                     __helpC[x] = new ArrayList();
                  } else {
                     c = _l.codePointAt(1);
                  }
               }
               // A bucket is opened only when the letter passes the highest one seen, so the file
               // is read in letter order and a name whose letter is not past _x joins the bucket
               // already open. Example: after 'ABS' (65, bucket 0), 'BEEP' gives 66 > 65, so x
               // becomes 66 - 65 = 1 and a new list starts; a later 'AND' would stay in bucket 1.
               if (c > _x) {
                  _x = c;
                  x = c - 65;
                  __helpC[x] = new ArrayList();
               }
            }
            // The other three fields of the record follow the name line in fixed order.
            l[1] = reader.readLine();
            l[2] = reader.readLine();
            l[3] = reader.readLine();
            
            // clone copies the four references into a new array, so the next record's reads into l
            // do not overwrite this one.
            __helpC[x].add(l.clone());
         }
         // Set only after reading reached the end without an exception.
         __indexOk = true;
         reader.close();
         ins.close();
      } catch(IOException ioe) {
         // On a read error the flag stays false, so the next setFrame call runs doIndex again from
         // the start, recreating the bucket lists it reaches.
         __indexOk = false;
      }

   }

   /**
    * Builds the table for bucket x into v for the page in __page: a title row, a header row, one
    * row per record, then three blank rows. factor scales the body text against the base size, and
    * the method returns true in every case.
    */
   private boolean create_help(ScrollView v, int x, float factor, String title) {
      TableLayout t = new TableLayout(this);
      
      // A width of 0 with a weight shares the row width in proportion to the weights.
      TableRow.LayoutParams tlp0 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT,0.0f);
      
      TableRow.LayoutParams tlp1 = new TableRow.LayoutParams(0,LayoutParams.MATCH_PARENT,0.10f);
      TableRow.LayoutParams tlp2 = new TableRow.LayoutParams(0,LayoutParams.MATCH_PARENT,0.30f);
      TableRow.LayoutParams tlp3 = new TableRow.LayoutParams(0,LayoutParams.MATCH_PARENT,0.30f);
      TableRow.LayoutParams tlp4 = new TableRow.LayoutParams(0,LayoutParams.MATCH_PARENT,0.30f);
      
      // Page 1 columns: command name takes a quarter of the row, description the other three
      // quarters.
      TableRow.LayoutParams tlp1_1 = new TableRow.LayoutParams(0,LayoutParams.MATCH_PARENT,0.25f);
      TableRow.LayoutParams tlp1_2 = new TableRow.LayoutParams(0,LayoutParams.MATCH_PARENT,0.75f);
      
      // Page 2 columns: 0.25 + 0.35 + 0.05 + 0.35 = 1.0, so name, stack before, arrow and stack
      // after fill the row; the header's 0.75 Stack cell covers the last three.
      TableRow.LayoutParams tlp2_1 = new TableRow.LayoutParams(0,LayoutParams.MATCH_PARENT,0.25f);
      TableRow.LayoutParams tlp2_2 = new TableRow.LayoutParams(0,LayoutParams.MATCH_PARENT,0.35f);
      TableRow.LayoutParams tlp2_3 = new TableRow.LayoutParams(0,LayoutParams.MATCH_PARENT,0.05f);
      TableRow.LayoutParams tlp2_4 = new TableRow.LayoutParams(0,LayoutParams.MATCH_PARENT,0.35f);
      
      TableLayout.LayoutParams throw_away  = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.0f);
      
      // The title cell is as wide as the screen and spans both header columns.
      TableRow.LayoutParams tlp5 = new TableRow.LayoutParams(__width,LayoutParams.MATCH_PARENT,1.0f);
      tlp5.span = 2;
      
      TextView tv;
      TableRow tr;
      
      
      tr = new TableRow(this);
      tv = new TextView(this);
      // Sizes derive from a fresh TextView's default text size times the app-wide Util.__sfont
      // scale. Headers use 65 % of it and body text factor times it; for example a base of 40 with
      // scale 1.0 gives headers of 26 and, at factor 0.6, body text of 24.
      float font_size = tv.getTextSize()*Util.__sfont;
      float small_font = font_size*0.65f;
      float f_size = font_size*factor;

      tr.setBackgroundColor(0xFF000000);
      tv.setTextColor(0xFFF0F0F0);
      tv.setTextSize(font_size*0.95f);
      tv.setTypeface(Typeface.SERIF, Typeface.BOLD);
      tv.setGravity(Gravity.CENTER_HORIZONTAL);
      tv.setText(title);
      
      tr.addView(tv, tlp5);
      t.addView(tr, throw_away);

      tr = new TableRow(this);
      tr.setBackgroundColor(0xFFD0F0F0);
      
      // The header row matches the page; for any other page value the row is added with no cells.
      switch(__page) {
         case 1:
            tv = new TextView(this);
            tv.setTextColor(0xFF000000);
            tv.setTextSize(small_font);
            tv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setText("Cmd");
            
            tr.addView(tv, tlp1_1);
            tv = new TextView(this);
            tv.setTextColor(0xFF000000);
            tv.setMaxLines(5);
            tv.setTextSize(small_font);
            tv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setText("Description");
            tr.addView(tv, tlp1_2);
            break;

         case 2:
            tv = new TextView(this);
            tv.setTextColor(0xFF000000);
            tv.setTextSize(small_font);
            tv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setText("Cmd");
            
            tr.addView(tv, tlp2_1);
            tv = new TextView(this);
            tv.setTextColor(0xFF000000);
            tv.setMaxLines(5);
            tv.setTextSize(small_font);
            tv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setText("Stack");
            tr.addView(tv, tlp1_2);
            break;
      }
      t.addView(tr, throw_away);
      
      // curColor flips between 0 and 1 per row to alternate the two light backgrounds, so the
      // first data row gets 0xFFF0F0F0 and the next 0xFFD0F0F0.
      int curColor = 0;
      String []line;
      for (int l=0; l != __helpC[x].size(); l++) {
         tr = new TableRow(this);
         if (curColor != 0)
            tr.setBackgroundColor(0xFFD0F0F0);
         else tr.setBackgroundColor(0xFFF0F0F0);
         
         line = (String []) __helpC[x].get(l);
         switch(__page) {
            case 1:
               tv = new TextView(this);
               tv.setTextColor(0xFF000000);
               tv.setTextSize(small_font);
               tv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
               // The second setGravity replaces the first, so the name is centered vertically with
               // the default horizontal alignment.
               tv.setGravity(Gravity.LEFT);
               tv.setGravity(Gravity.CENTER_VERTICAL);
               tv.setText(line[0]);
               
               tr.addView(tv, tlp1_1);
               tv = new TextView(this);
               tv.setTextColor(0xFF000000);
               tv.setMaxLines(5);
               tv.setTextSize(f_size);
               tv.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
               tv.setText(line[1]);
               tr.addView(tv, tlp1_2);
               break;

            case 2:
               tv = new TextView(this);
               tv.setTextColor(0xFF000000);
               tv.setTextSize(small_font);
               tv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
               tv.setGravity(Gravity.LEFT);
               tv.setGravity(Gravity.CENTER_VERTICAL);
               tv.setText(line[0]);
               
               tr.addView(tv, tlp2_1);

               tv = new TextView(this);
               tv.setTextColor(0xFF000000);
               tv.setMaxLines(5);
               tv.setTextSize(f_size);
               tv.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
               // Again only the last gravity call counts: the stack-before text is right-aligned,
               // facing the arrow column.
               tv.setGravity(Gravity.CENTER);
               tv.setGravity(Gravity.RIGHT);
               tv.setText(line[2]);
               tr.addView(tv, tlp2_2);
               
               tv = new TextView(this);
               tv.setTextColor(0xFF000000);
               tv.setMaxLines(5);
               tv.setTextSize(f_size);
               tv.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
               tv.setGravity(Gravity.CENTER);
               tv.setText("→");
               tr.addView(tv, tlp2_3);
               
               tv = new TextView(this);
               tv.setTextColor(0xFF000000);
               tv.setMaxLines(5);
               tv.setTextSize(f_size);
               tv.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
               // The stack-after text ends up left-aligned, so both stack sides meet at the arrow.
               tv.setGravity(Gravity.CENTER);
               tv.setGravity(Gravity.LEFT);
               tv.setText(line[3]);
               tr.addView(tv, tlp2_4);
               break;

         }
         t.addView(tr, throw_away);
         curColor ^= 1;
      }
      
      // Three blank rows lengthen the table, continuing the colour alternation, so the last
      // records can be scrolled up clear of the buttons onCreate lays over the bottom edge.
      for (int i = 0; i < 3; i++ ) {
         tr = new TableRow(this);
         if (curColor != 0)
            tr.setBackgroundColor(0xFFD0F0F0);
         else tr.setBackgroundColor(0xFFF0F0F0);
         
         tv = new TextView(this);
         tv.setTextColor(0xFF000000);
         tv.setTextSize(small_font);
         tv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
         tv.setGravity(Gravity.CENTER_VERTICAL);
         tv.setText(" ");
         
         tr.addView(tv, tlp0);
         tv = new TextView(this);
         tv.setTextColor(0xFF000000);
         tv.setMaxLines(10);
         tv.setTextSize(f_size);
         tv.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
         tv.setText(" ");
         tr.addView(tv, tlp2);
         
         t.addView(tr, throw_away);
         curColor ^= 1;
      }
      // The table goes into the ScrollView only after all its rows exist.
      v.addView(t);
      
      return true;
   }

   /**
    * Builds the flags table from a stream of four-line records (number, ops, set, clear) into v.
    * On a read error it returns false without attaching the table, leaving v empty; on success it
    * closes the stream it was given and returns true.
    */
   private boolean create_flags(ScrollView v, InputStream ins, float factor, String title) {
      TableLayout t = new TableLayout(this);
      
      TableRow.LayoutParams tlp0 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT,0.0f);
      
      // Column weights 0.10 + 0.30 × 3 = 1.0 for number, ops, set and clear.
      TableRow.LayoutParams tlp1 = new TableRow.LayoutParams(0,LayoutParams.MATCH_PARENT,0.10f);
      TableRow.LayoutParams tlp2 = new TableRow.LayoutParams(0,LayoutParams.MATCH_PARENT,0.30f);
      TableRow.LayoutParams tlp3 = new TableRow.LayoutParams(0,LayoutParams.MATCH_PARENT,0.30f);
      TableRow.LayoutParams tlp4 = new TableRow.LayoutParams(0,LayoutParams.MATCH_PARENT,0.30f);
      
      TableLayout.LayoutParams throw_away  = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.0f);
      
      TableRow.LayoutParams tlp5 = new TableRow.LayoutParams(__width,LayoutParams.MATCH_PARENT,1.0f);
      tlp5.span = 2;
      
      TextView tv;
      TableRow tr;
      
      

      tr = new TableRow(this);
      tv = new TextView(this);
      float font_size = tv.getTextSize()*Util.__sfont;
      float small_font = font_size*0.65f;
      float f_size = font_size*factor;

      tr.setBackgroundColor(0xFF000000);
      tv.setTextColor(0xFFF0F0F0);
      tv.setTextSize(font_size*0.95f);
      tv.setTypeface(Typeface.SERIF, Typeface.BOLD);
      tv.setGravity(Gravity.CENTER_HORIZONTAL);
      tv.setText(title);
      
      tr.addView(tv, tlp5);
      t.addView(tr, throw_away);
      
      try {
         BufferedReader reader = new BufferedReader(new InputStreamReader(ins), 8192);
         String s;
         TextView t0;
         TextView t1;
         TextView t2;
         TextView t3;
         int curColor;

         tr = new TableRow(this);
         tr.setBackgroundColor(0xFFD0F0F0);
         
         t0 = new TextView(this);
         t0.setTextColor(0xFF000000);
         t0.setMaxLines(2);
         t0.setTextSize(small_font);
         t0.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
         t0.setGravity(Gravity.CENTER_HORIZONTAL);
         t0.setText("#");
         
         tr.addView(t0, tlp1);
         
         t1 = new TextView(this);
         t1.setTextColor(0xFF000000);
         t1.setMaxLines(5);
         t1.setTextSize(small_font);
         t1.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
         t1.setGravity(Gravity.CENTER_HORIZONTAL);
         t1.setText("Ops");
         
         tr.addView(t1, tlp2);
         
         t2 = new TextView(this);
         t2.setTextColor(0xFF000000);
         t2.setMaxLines(5);
         t2.setTextSize(small_font);
         t2.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
         t2.setGravity(Gravity.CENTER_HORIZONTAL);
         t2.setText("Set");
         
         tr.addView(t2, tlp3);

         t3 = new TextView(this);
         t3.setTextColor(0xFF000000);
         t3.setMaxLines(5);
         t3.setTextSize(small_font);
         t3.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
         t3.setGravity(Gravity.CENTER_HORIZONTAL);
         t3.setText("Clear");
         
         tr.addView(t3, tlp4);
         
         t.addView(tr, throw_away);

         curColor = 0;
         // The row and first cell are made before the read, so a null line ends the loop with that
         // unfinished row dropped; only the first line of each record is checked for end of file.
         do {
            tr = new TableRow(this);
            if (curColor != 0)
               tr.setBackgroundColor(0xFFD0F0F0);
            else tr.setBackgroundColor(0xFFF0F0F0);
            
            t0 = new TextView(this);
            s = reader.readLine();
            if (s == null) break;
            t0.setTextColor(0xFF000000);
            t0.setMaxLines(2);
            t0.setTextSize(small_font);
            t0.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            t0.setGravity(Gravity.CENTER_VERTICAL);
            t0.setText(s);
            
            tr.addView(t0, tlp1);
            
            t1 = new TextView(this);
            s = reader.readLine();
            t1.setTextColor(0xFF000000);
            t1.setMaxLines(5);
            t1.setTextSize(f_size);
            t1.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            t1.setText(s);
            
            tr.addView(t1, tlp2);
            
            t2 = new TextView(this);
            s = reader.readLine();
            t2.setTextColor(0xFF000000);
            t2.setMaxLines(5);
            t2.setTextSize(f_size);
            t2.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            t2.setText(s);
            
            tr.addView(t2, tlp3);

            t3 = new TextView(this);
            s = reader.readLine();
            t3.setTextColor(0xFF000000);
            t3.setMaxLines(5);
            t3.setTextSize(f_size);
            t3.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            t3.setText(s);
            
            tr.addView(t3, tlp4);
            
            t.addView(tr, throw_away);
            
            curColor ^= 1;
            
         } while (true);
         reader.close();
         ins.close();

int p;
// The same three padding rows as in create_help, continuing the colour alternation.
for (p = 0; p < 3; p++) {
         tr = new TableRow(this);
         if (curColor != 0)
            tr.setBackgroundColor(0xFFD0F0F0);
         else tr.setBackgroundColor(0xFFF0F0F0);
         
         tv = new TextView(this);
         tv.setTextColor(0xFF000000);
         tv.setTextSize(small_font);
         tv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
         tv.setGravity(Gravity.CENTER_VERTICAL);
         tv.setText(" ");
 
      tr.addView(tv, tlp0);
      tv = new TextView(this);
            tv.setTextColor(0xFF000000);
            tv.setMaxLines(10);
            tv.setTextSize(f_size);
            tv.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            tv.setText(" ");
            tr.addView(tv, tlp2);                   

      t.addView(tr, throw_away);
      curColor ^= 1;
}
         v.addView(t);
      } catch(IOException ioe) {
         return false;
      }
      return true;
   }


   /**
    * Shows a drawable resource scaled to the screen width inside its own ScrollView. The height
    * keeps the aspect ratio in integer arithmetic: with __width 1080 and a 540 × 300 image, 1080 ×
    * 300 / 540 = 600 pixels.
    */
   private void create_pic(FrameLayout v, int gif) {
      ImageView iv = new ImageView(this);

      Bitmap tmp_f = BitmapFactory.decodeResource(getResources(), gif);
      Bitmap f0 = Bitmap.createScaledBitmap(tmp_f, __width, __width * tmp_f.getHeight()/tmp_f.getWidth(), true);
      
      iv.setImageBitmap(f0);

      ScrollView sv = new ScrollView(this);
      sv.addView(iv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.0f));
      v.addView(sv);
   }

   /**
    * Opens the flags resource and builds the table only on the first call; later calls put the
    * same cached ScrollView into v.
    */
   private void create1_flags(FrameLayout v) {
      InputStream ins = null;
      
      if (__scrollFlags == null) {
         ins = getResources()
               .openRawResource(R.raw.h_flags);
         
         __scrollFlags = new ScrollView(this);
         create_flags(__scrollFlags, ins, 0.7f, "Flags");
      }
      v.addView(__scrollFlags);
   }

   /**
    * Adds the description page for the current bucket, building it on first visit. create_help
    * reads __page, so this relies on setFrame being called with c equal to __page, as every shown
    * caller does.
    */
   private void create2_functs(FrameLayout v) {
      if (__scrollHelp1[__letter] == null) {
         __scrollHelp1[__letter] = new ScrollView(this);
         create_help(__scrollHelp1[__letter],  __letter, 0.6f, "Commands Help");
      }

      v.addView(__scrollHelp1[__letter]);
   }

   /**
    * Same for the stack page, cached separately because its table has different columns.
    */
   private void create3_functs(FrameLayout v) {
      if (__scrollHelp2[__letter] == null) {
         __scrollHelp2[__letter] = new ScrollView(this);
         create_help(__scrollHelp2[__letter], __letter, 0.6f, "Commands Stack");
      }

      v.addView(__scrollHelp2[__letter]);
   }

   /**
    * Empties v, makes sure the index exists, then adds the page for c: 0 flags, 1 descriptions, 2
    * stack; other values leave v empty. It is called with the hidden frame before each transition
    * and with the visible frame once in onCreate.
    */
   private void setFrame(FrameLayout v, int c) {
      while (v.getChildCount() > 0) v.removeViewAt(0);
      if (!__indexOk) doIndex();

      switch(c) {
         case 0:
            create1_flags(v);
            break;
         case 1:
            create2_functs(v);
            break;
         case 2:
            create3_functs(v);
            break;
      }
   }

   /**
    * Steps back one bucket with wrap-around: adding 27 modulo 28 is the same as subtracting 1, so
    * 0 goes to 27 and 27 to 26. Null buckets are skipped; the loop ends on the first filled one,
    * which is __letter itself only after a full lap.
    */
   private void prevLetter() {
      boolean go = true;
      // FIXME PROBLEM if not found to much loop ;-_
      while (go) {
         __letter = (__letter + 27) % 28;
         if (__helpC[__letter] != null) go = false;
      }
   }

   /**
    * Forward counterpart of prevLetter: 27 wraps to 0, and null buckets are skipped the same way.
    */
   private void nextLetter() {
      boolean go = true;
      // FIXME PROBLEM if not found to much loop ;-_
      while (go) {
         __letter = (__letter + 1) % 28;
         if (__helpC[__letter] != null) go = false;
      }
   }

   /**
    * Moves the page back one step in the cycle 0 → 2 → 1 → 0, since (p + 2) % 3 equals p - 1
    * modulo 3.
    */
   private void prevFrame() {
      __page = (__page + 2) % 3;
   }

   /**
    * Slides pages for a backward letter change: fills the hidden frame for __page, swaps the frame
    * references, then runs the out animation on the old page and the in animation on the new one.
    */
   private void right_left() {
      setFrame(__frameInvis, __page);
      Animation out1 = AnimationUtils.loadAnimation(this, R.anim.pull_out_to_right);
      Animation in2 = AnimationUtils.loadAnimation(this, R.anim.pull_in_from_left);
      // The swap comes before the listeners and startAnimation calls, so the callbacks, which read
      // the fields when they fire, find the old page in __frameInvis and the new one in
      // __frameVis.
      FrameLayout tmp = __frameInvis;
      __frameInvis = __frameVis;
      __frameVis = tmp;
      
      out1.setAnimationListener(new Animation.AnimationListener() {

         // When the old page has slid out it is hidden and emptied, releasing its cached
         // ScrollView so that view can be added to a frame again later.
         public void onAnimationEnd(Animation anim) {
            __frameInvis.setVisibility(View.INVISIBLE);
            while (__frameInvis.getChildCount() > 0)
           __frameInvis.removeViewAt(0);
         }

         public void onAnimationRepeat(Animation anim) {
         }
         public void onAnimationStart(Animation anim) {
         }
      });
      
      in2.setAnimationListener(new Animation.AnimationListener() {

         public void onAnimationEnd(Animation anim) {
         }

         public void onAnimationRepeat(Animation anim) {
         }

         // The incoming frame is INVISIBLE from the previous transition or from onCreate, so it is
         // shown as its slide-in begins.
         public void onAnimationStart(Animation anim) {
            __frameVis.setVisibility(View.VISIBLE);
         }
      });
      
      __frameInvis.startAnimation(out1);
      __frameVis.startAnimation(in2);
      
   }
   /**
    * Moves the page forward in the cycle 0 → 1 → 2 → 0.
    */
   private void nextFrame() {
      __page = (__page + 1) % 3;
   }

   /**
    * Same as right_left with the directions mirrored, used for the next letter: the old page
    * leaves to the left and the new one enters from the right.
    */
   private void left_right() {
      setFrame(__frameInvis, __page);
      Animation out1 = AnimationUtils.loadAnimation(this, R.anim.pull_out_to_left);
      Animation in2 = AnimationUtils.loadAnimation(this, R.anim.pull_in_from_right);
         FrameLayout tmp = __frameInvis;
         __frameInvis = __frameVis;
         __frameVis = tmp;

         out1.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation anim) {
               __frameInvis.setVisibility(View.INVISIBLE);
               while (__frameInvis.getChildCount() > 0)                   __frameInvis.removeViewAt(0);
            }

            public void onAnimationRepeat(Animation anim) {
            }
            public void onAnimationStart(Animation anim) {
            }
         });
         
         in2.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation anim) {
            }

            public void onAnimationRepeat(Animation anim) {
            }

            public void onAnimationStart(Animation anim) {
               __frameVis.setVisibility(View.VISIBLE);
            }
         });

      __frameInvis.startAnimation(out1);
      __frameVis.startAnimation(in2);
   }

   /**
    * Vertical transition used by the Toggle button: the old page leaves upward and the new one
    * comes in from below, with the same frame swap and cleanup as right_left.
    */
   private void top_bottom() {
      setFrame(__frameInvis, __page);
      Animation out1 = AnimationUtils.loadAnimation(this, R.anim.pull_out_to_top);
      Animation in2 = AnimationUtils.loadAnimation(this, R.anim.pull_in_from_bottom);
      FrameLayout tmp = __frameInvis;
      __frameInvis = __frameVis;
      __frameVis = tmp;

      out1.setAnimationListener(new Animation.AnimationListener() {

         public void onAnimationEnd(Animation anim) {
            __frameInvis.setVisibility(View.INVISIBLE);
            while (__frameInvis.getChildCount() > 0)    __frameInvis.removeViewAt(0);
         }

         public void onAnimationRepeat(Animation anim) {
         }
         public void onAnimationStart(Animation anim) {
         }
      });
      
      in2.setAnimationListener(new Animation.AnimationListener() {

         public void onAnimationEnd(Animation anim) {
         }

         public void onAnimationRepeat(Animation anim) {
         }

         public void onAnimationStart(Animation anim) {
            __frameVis.setVisibility(View.VISIBLE);
         }
      });

      __frameInvis.startAnimation(out1);
      __frameVis.startAnimation(in2);
   }

   /**
    * Vertical transition used by the Fl/Cd button, moving the other way: the old page leaves
    * downward and the new one enters from the top.
    */
   private void bottom_top() {
      setFrame(__frameInvis, __page);
      Animation out1 = AnimationUtils.loadAnimation(this, R.anim.pull_out_to_bottom);
      Animation in2 = AnimationUtils.loadAnimation(this, R.anim.pull_in_from_top);
      FrameLayout tmp = __frameInvis;
      __frameInvis = __frameVis;
      __frameVis = tmp;

      out1.setAnimationListener(new Animation.AnimationListener() {

         public void onAnimationEnd(Animation anim) {
            __frameInvis.setVisibility(View.INVISIBLE);
            while (__frameInvis.getChildCount() > 0)
           __frameInvis.removeViewAt(0);
         }

         public void onAnimationRepeat(Animation anim) {
         }
         public void onAnimationStart(Animation anim) {
         }
      });
      
      in2.setAnimationListener(new Animation.AnimationListener() {

         public void onAnimationEnd(Animation anim) {
         }

         public void onAnimationRepeat(Animation anim) {
         }

         public void onAnimationStart(Animation anim) {
            __frameVis.setVisibility(View.VISIBLE);
         }
      });

      __frameInvis.startAnimation(out1);
      __frameVis.startAnimation(in2);
   }

   ////////////////////////////////////////////////////////////////////////////////
   //
   // LISTENERS
   //
   ////////////////////////////////////////////////////////////////////////////////

   @Override
   public boolean onTouchEvent(MotionEvent e) {
      // Feeds the detector the events that reach the activity itself, then keeps the default
      // handling.
      detector.onTouchEvent(e);
      return super.onTouchEvent(e);
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent ev) {
      // Children such as the ScrollView and the buttons get every event first, and the detector
      // then sees the same event, so flings and long presses register anywhere on screen. The
      // detector's answer, not the children's, is what is returned.
      super.dispatchTouchEvent(ev);
      return detector.onTouchEvent(ev);
   }

   /**
    * Returning false here does not stop the detector from tracking the gesture, because
    * dispatchTouchEvent feeds it every event directly.
    */
   public boolean onDown(MotionEvent e) {
      return false;
   }

   /**
    * Mostly horizontal flings change the letter on command pages only: a positive velocityX
    * (finger moving right) goes to the previous bucket with the page sliding right, a negative one
    * to the next bucket. Any horizontal fling is reported as handled, even on the flags page where
    * nothing changes; vertical flings return false.
    */
   public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      if (Math.abs(velocityX) > Math.abs(velocityY)) {
         // Work on X
         if (__page > 0) {
            if (velocityX > 0.0f) {
               prevLetter();
               right_left();
            } else {
               nextLetter();
               left_right();
            }
         }
         return true;
      }
      return false;
   }

   /**
    * A long press anywhere closes the help screen.
    */
   public void onLongPress(MotionEvent e) {
      finish();
   }

   /**
    * Mostly vertical drags scroll the first child of the visible frame, the page's ScrollView.
    * distanceY is the previous minus the current position, so moving the finger up 30 pixels gives
    * +30 and scrolls 30 pixels further into the table.
    */
   public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // scroll
      if (Math.abs(distanceY) > Math.abs(distanceX)) {
         // scroll page
         View sc = __frameVis.getChildAt(0);
         sc.scrollBy(0,(int) distanceY);
      }
      return false;
   }

   public void onShowPress(MotionEvent e) {
   }

   public boolean onSingleTapUp(MotionEvent e) {
      return false;
   }
   
   
   /**
    * Sets up a full-screen window and measures the screen; on first creation it also builds the
    * two page frames, the three buttons and the gesture detector, showing the flags page first.
    */
   @Override
      public void onCreate(Bundle savedInstanceState) {
         DisplayMetrics dm = new DisplayMetrics();
         
         super.onCreate(savedInstanceState);
         
         // Sets the animation used when this activity opens.
         overridePendingTransition(R.anim.pull_in_from_left, R.anim.pull_out_to_right);
         
         Button a = null;
         
         // requestWindowFeature has to run before content is set, which setContentView does
         // further down.
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         getWindow().setFlags(   
                  WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                  WindowManager.LayoutParams.FLAG_FULLSCREEN);
         
         // On KitKat and later the navigation bar is also hidden in sticky immersive mode, so it
         // only shows briefly after an edge swipe.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().getDecorView().setSystemUiVisibility(
                     View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                   | View.SYSTEM_UI_FLAG_FULLSCREEN
                   | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                   | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                   | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                   | View.SYSTEM_UI_FLAG_IMMERSIVE
                   | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                   );
         
         // getRealMetrics, available from API 17, reports the full display size including the area
         // used by system bars; older versions fall back to getMetrics.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
         } else {
            getWindowManager().getDefaultDisplay().getMetrics(dm);
         }
         
         __width = dm.widthPixels;
         
         // Builds the view tree only when none exists yet for this instance.
         if (__frame == null) {
            __frame = new FrameLayout(this);
            __frameVis = new FrameLayout(this);
            __frameInvis = new FrameLayout(this);
            
            // Fills the visible frame with page 0 (flags) before it is attached; this first
            // setFrame call is also where doIndex first runs.
            setFrame(__frameVis, __page);
            
            __frame.addView(__frameVis, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            __frameVis.setVisibility(View.VISIBLE);
            
            // The hidden frame is stacked above the visible one and stays INVISIBLE until a
            // transition fills it.
            __frame.addView(__frameInvis, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            __frameInvis.setVisibility(View.INVISIBLE);
            
            a = new Button(this);
            a.setText("Toggle");
            a.setTextColor(0xFFFFFFFF);
            a.setOnClickListener(new Button.OnClickListener() {
               public void onClick(View v) {
                  // Toggle, at the bottom left, acts only on command pages: 3 - page turns 1 into
                  // 2 and 2 into 1, switching between descriptions and stack effects for the same
                  // letter.
                  if (__page > 0) {
                     __page = 3 - __page;
                     top_bottom();
                  }
               } // onClick()
            });
            __frame.addView(a, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.LEFT));
            
            a = new Button(this);
            a.setText("Fl/Cd");
            a.setTextColor(0xFFFFFFFF);
            a.setOnClickListener(new Button.OnClickListener() {
               public void onClick(View v) {
                  // Fl/Cd, at the bottom right, goes from flags to the description page and from
                  // either command page back to flags; __letter is kept, so the command pages
                  // reopen at the last letter viewed.
                  if (__page == 0) { // flag
                     __page = 1;
                  } else {
                     __page = 0;
                  }
                  bottom_top();
               } // onClick()
            });
            __frame.addView(a, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.RIGHT));

            a = new Button(this);
            a.setText("Back");
            a.setTextColor(0xFFFFFFFF);
            a.setOnClickListener(new Button.OnClickListener() {
               public void onClick(View v) {
                  finish();
               }
            });
            __frame.addView(a, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL));

            setContentView(__frame);
         }
         
         // The detector is made once, after the layout, with this activity as its gesture
         // listener.
         if (detector == null)
            detector = new GestureDetector(this, this);

      } // onCreate()

      @Override
      protected void onRestart() {
         super.onRestart();
      } // onRestart()

      @Override
      protected void onStart() {
         super.onStart();
      } // onStart()

      @Override
      protected void onResume() {
         super.onResume();
      } // onResume()

      @Override
      protected void onPause() {
         // Sets the animation for leaving this activity, mirroring the one chosen in onCreate.
         overridePendingTransition(R.anim.pull_in_from_right, R.anim.pull_out_to_left);
         super.onPause();
      } // onPause()

      @Override
      protected void onStop() {
         super.onStop();
      } // onStop()
      
      @Override
      protected void onDestroy() {
         // Empties each frame and drops the references to the frames and the detector, detaching
         // the cached page views from the view tree.
         super.onDestroy();
         
         while (__frameInvis.getChildCount() > 0)
        __frameInvis.removeViewAt(0);
       __frameInvis = null;
         
       while (__frameVis.getChildCount() > 0)
           __frameVis.removeViewAt(0);
          __frameVis = null;
         
         while (__frame.getChildCount() > 0)
             __frame.removeViewAt(0);
           __frame = null;
       
       detector = null;
       finish();
      } // onDestroy()

}
