/*
 * Renders an emulated calculator display on Android views and plays its beeper tones. Memory
 * nibbles read through Saturn become pixels in three shared bitmaps: the main screen, the menu and
 * a separate dis0 band. They are filled one nibble at a time by the write methods or all at once
 * by the build methods. rajData derives their row counts and rectangles and registers the video
 * range with Saturn. Up to four Lcd views share this static state, and a background __Display
 * thread waits on the shared lock and posts invalidations for views whose refresh flag is set,
 * woken by doRefresh.
 */
package o2s.emul.hp49gp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Each instance takes one of four roles chosen by the constructor's which argument. Almost all
 * state is static, so every instance shares the bitmaps, layout and lock, and building a second
 * view for a role replaces the static reference to the first.
 */
class Lcd extends View {
 /**
  * Nibble address where main-screen data begins; rajData keeps it even.
  */
 public static int __startScreen;
 public static int __rightmargin;
 public static int __endScreen;
 public static int __leftmargin;
 /**
  * Number of main-screen rows shown, derived in rajData.
  */
 public static int __mainScreen;
 /**
  * Nibbles per main-screen row including margins; screenWrite divides by it, so rajData must run
  * first.
  */
 public static int __lineScreen;
 public static int __startMenu;
 public static int __endMenu;
 /**
  * The menu shows 63 minus this many rows, so 63 hides the menu entirely.
  */
 public static int __offsetMenu;
 public static int __dis0Size=0;
 public static int __dis0Offset=0;
 private static float __annB;
 private static float __annT;
 /**
  * Device pixels per calculator pixel, set by setSize.
  */
 public static int __zoomX;
 private static Lcd __bot;
 public static Lcd __annunciators;
 private static Lcd __top;
 public static Lcd __lcd;
 public static Context __context=null;
 
 /**
  * Source x offset of each of the six annunciator glyphs in the hp48sannun image; the matching
  * widths follow on the next line.
  */
 final private static int[] __annun_x_o={ 00, 17, 34, 51, 73, 92 };
 final private static int[] __annun_w_o={ 17, 17, 17, 22, 19, 21 };
 /**
  * Glyph positions in thirds of a zoom unit from the LCD's left edge; setSize turns them into
  * device coordinates in __annun_p_o.
  */
 final private static float[] __annun_p={ 14, 84, 154, 224, 294, 364 };
 private static float[] __annun_p_o={ 14, 84, 154, 224, 294, 364 };
 private static float[] __annun_w={ 17, 17, 17, 22, 19, 21 };
 /**
  * Lit state of each annunciator, updated by write_annun and drawn by drawAnn49.
  */
 private static boolean[] __annun={ false, false, false, false, false, false };
 
 private static Paint __annL=new Paint();
 private static Paint __annP=new Paint();
 
 private static __Display __display;
 
 public static boolean __enableLcd=true;
 public static boolean __enableAnn=true; 
 public static boolean __menuVis=false;
 /**
  * Time base for lcdVbl, reset by lcdOn.
  */
 public static long __startNano=0;
 public static boolean __dis0Vis=false;
 private static Bitmap __b_dis0;
 
 final static private String __D_TAG="HP49+Lcd";
 
 
// =======================
 public static void setSize(boolean __portrait, int __wRef, int __hRef) {
  // No smoothing on the plain paint, so each calculator pixel scales up to a sharp square.
  __annL.setAntiAlias(false);
  __annL.setDither(false);
  __annL.setFilterBitmap(false);

  if(__portrait) {
   __width=__wRef;
   // Integer zoom, e.g. a width of 1080 gives 1080/133 = 8, so the 131 visible columns take 1048
   // pixels.
   __zoomX=__width/133;
   
   // Centers the 131 columns: with the example above, (1080-1048)/2 = 16 on each side, and __lcdB
   // = 80*8 = 640.
   __lcdL=(__width-__zoomX*131)/2;
   __lcdT=0;
   __lcdR=__lcdL+__zoomX*131;
   __lcdB=__lcdT+__zoomX*80;

   // Integer arithmetic before the float store: zoom 8 gives __annT = 32/3 = 10 and __annB = 10 +
   // 128/3 = 52.
   __annT=4*__zoomX/3;
   __annB=__annT+16*__zoomX/3;
   
   for(int i=0;i<6;i++) {
    // Float arithmetic here, so zoom 8 puts the second glyph at 16 + 84*8/3 = 240.
    __annun_p_o[i]=__lcdL+__annun_p[i]*__zoomX/3;
    __annun_w[i]=__annun_w_o[i]*__zoomX/3.0f;
   }

   __lcdDstRectF.set(__lcdL, __lcdT, __lcdR, __lcdB);
   
   
   __annP.setAntiAlias(true);
   __annP.setFilterBitmap(true);
  }
  else {
   // Landscape zoom scales from a 1280 reference, e.g. 2560 gives zoom 10, width 1380 and a left
   // margin of (1380-1310)/2 = 35.
   __zoomX=__wRef*5/1280;
   __width=__zoomX*138;
   __lcdL=(__width-__zoomX*131)/2;
   __lcdT=0;
   __lcdR=__lcdL+__zoomX*131;
   __lcdB=__lcdT+__zoomX*80;
   
   __annT=4*__zoomX/3;
   __annB=__annT+16*__zoomX/3;
   
   for(int i=0;i<6;i++) {
    __annun_p_o[i]=__lcdL+__annun_p[i]*__zoomX/3;
    __annun_w[i]=__annun_w_o[i]*__zoomX/3.0f;
   }
   
   __lcdDstRectF.set(__lcdL, __lcdT, __lcdR, __lcdB);
   __annP.setAntiAlias(true);
   __annP.setFilterBitmap(true);
  }
 }
// =======================
 public static void rajData() {
  synchronized(__onDrawDstRectF) {
   // Masking clears bit 0, so both regions start on an even nibble address.
   __startScreen&=0xffffe;
   __startMenu&=0xffffe;
  
   // Keeps the offset in 0..63, so the menu row count 63-__offsetMenu also stays in 0..63.
   __offsetMenu&=63;
   // The main area gets the rows left over after the top band and the menu. For example,
   // __offsetMenu 55 leaves 8 menu rows, and with __dis0Size 0 the main area is 80-0-8=72 rows.
   __mainScreen=0x50-__dis0Size-(63-__offsetMenu);
   
   // Drawing starts __leftmargin pixels into each bitmap row and takes 131 columns.
   __screenSrcRect.set(__leftmargin, 0, __leftmargin+131, __mainScreen);
   // The main area is stacked directly below the dis0 band, and the menu follows below it down to
   // __lcdB.
   __screenDstRectF.set(__lcdL, __lcdT+__dis0Size*__zoomX, __lcdR, __lcdT+(__dis0Size+__mainScreen)*__zoomX);
   
   __menuVis=__offsetMenu<63;
 
   __menuSrcRect.set(0, 0, 131, (63-__offsetMenu));
   __menuDstRectF.set(__lcdL, __lcdT+(__dis0Size+__mainScreen)*__zoomX, __lcdR, __lcdB);
    
   // Menu rows are 34 nibbles each, so 8 menu rows starting at address A end at A+271.
   __endMenu=__startMenu+(63-__offsetMenu)*34-1;
  
   // The + terms are summed before the & mask, so the sum is forced even; with both margins 0 a
   // row is 34 nibbles.
   __lineScreen=((__leftmargin>>2)<<1)+34+__rightmargin&0xffffe;
   // Last nibble of the main screen, e.g. 34 nibbles times 72 rows gives start+2447.
   __endScreen=__startScreen+__lineScreen*__mainScreen-1;
  
   // The dis0 band keeps its own horizontal offset and shows __dis0Size rows.
   __dis0SrcRect.set(__dis0Offset, 0, __dis0Offset+131, __dis0Size);
   __dis0DstRectF.set(__lcdL, __lcdT, __lcdR, __lcdT+__dis0Size*__zoomX);
   
   // Enregistrement de la zone video auprès de la SATURN
   Saturn.setVideo(__startScreen, __endScreen, __startMenu, __endMenu);
  }
 }
// =======================
 public static void menuWrite(int adr, byte aNibble) {
  synchronized(__onDrawDstRectF) { 
  // 34 nibbles per menu row; each nibble is four pixels with bit 0 leftmost.
  int y=adr/34;
  int x=(adr%34)<<2;
  
  // Writes outside the 64 rows or the visible columns are dropped and trigger no refresh.
  if (y<64 && x<131) {
   if ((aNibble&1)!=0) __b_menu.setPixel(x, y, 0xFF000000); else __b_menu.setPixel(x, y, 0xffe6f0e6);
   x++; if ((aNibble&2)!=0) __b_menu.setPixel(x, y, 0xFF000000); else __b_menu.setPixel(x, y, 0xffe6f0e6);
   x++; if ((aNibble&4)!=0) __b_menu.setPixel(x, y, 0xFF000000); else __b_menu.setPixel(x, y, 0xffe6f0e6);
   x++; if ((aNibble&8)!=0) __b_menu.setPixel(x, y, 0xFF000000); else __b_menu.setPixel(x, y, 0xffe6f0e6);
   // Only marks the view; the __Display thread invalidates it once doRefresh wakes it.
   __lcd._refresh=true;
  }
  }
 }
// =======================
 private static Bitmap __b_menu;

 public static void buildMenu() {
  synchronized(__onDrawDstRectF) {
  // The loop below only sets dark pixels, so the bitmap is cleared first.
  __b_menu.eraseColor(0xffe6f0e6);
  
  int lin_menu=__offsetMenu, row_menu=0, col_menu=0;
  
  // The loop ends on a row count, not an address: starting the counter at __offsetMenu means
  // exactly 63-__offsetMenu rows are read.
  for(int i=__startMenu;lin_menu<63;i++) {
   byte aNibble=Saturn.read(i);
   if ((aNibble&1)!=0) __b_menu.setPixel(col_menu,row_menu, 0xFF000000);
   col_menu++; if ((aNibble&2)!=0) __b_menu.setPixel(col_menu,row_menu, 0xFF000000);
   col_menu++; if ((aNibble&4)!=0) __b_menu.setPixel(col_menu,row_menu, 0xFF000000);
   col_menu++; if ((aNibble&8)!=0) __b_menu.setPixel(col_menu,row_menu, 0xFF000000);
   col_menu++;
   // A row ends after 33 nibbles (132 pixels), so with the extra skip each menu row consumes 34
   // nibbles, the same stride menuWrite uses.
   if (col_menu==132) {
    // end of line: skip the padding nibble
    row_menu++;
    lin_menu++;
    i++;
    col_menu=0;
   }
  }
 }
  if (__menuVis) {
   __lcd._refresh=true;
  }
 }
// =======================
 private static Bitmap __b_screen;
 
 public static void screenWrite(int adr, byte aNibble) {
  synchronized(__onDrawDstRectF) { 
  // Row and column come from the current row length, so rajData must have set __lineScreen before
  // this call.
  int y=adr/__lineScreen;
  int x=(adr%(__lineScreen))<<2;
  
  // x is a multiple of 4 up to 136, so the four pixels reach at most 139 and stay inside the
  // 144-pixel bitmap.
  if (y<80 && x<137) {
   if ((aNibble&1)!=0) __b_screen.setPixel(x, y, 0xFF000000); else __b_screen.setPixel(x, y, 0xffe6f0e6);
   x++; if ((aNibble&2)!=0) __b_screen.setPixel(x, y,  0xFF000000); else __b_screen.setPixel(x, y, 0xffe6f0e6);
   x++; if ((aNibble&4)!=0) __b_screen.setPixel(x, y, 0xFF000000); else __b_screen.setPixel(x, y, 0xffe6f0e6);
   x++; if ((aNibble&8)!=0) __b_screen.setPixel(x, y, 0xFF000000); else __b_screen.setPixel(x, y, 0xffe6f0e6);
   __lcd._refresh=true;
  }
  }
 }
// =======================
 public static void buildScreen() {
  synchronized(__onDrawDstRectF) {
  // Only dark pixels are set below, so the bitmap is cleared first.
  __b_screen.eraseColor(0xffe6f0e6);
  
  int lin_s=0, col_s=0;
  int adr=__startScreen;
  
  // Pixels per row: << applies after the sum, so a left margin of 0 gives (0+34)*4 = 136.
  int nbrenc=((__leftmargin>>2)<<1)+34<<2; 
     
  mainLoop: while(lin_s<__mainScreen) {
    byte aNibble=Saturn.read(adr++);
    if ((aNibble&1)!=0) __b_screen.setPixel(col_s, lin_s, 0xFF000000); // carré à 0
    col_s++; if (col_s==nbrenc) {
     lin_s++;
     col_s=0;
     // At a row end the address rounds up to even and skips the right margin, e.g. adr 35 becomes
     // 36, plus __rightmargin.
     adr=((adr+1)&0xffffe)+__rightmargin;
     continue mainLoop;
    } 
    if ((aNibble&2)!=0) __b_screen.setPixel(col_s, lin_s, 0xFF000000); // carré à 1
    col_s++; if (col_s==nbrenc) {
     lin_s++;
     col_s=0;
     adr=((adr+1)&0xffffe)+__rightmargin;
     continue mainLoop;
    } 
    if ((aNibble&4)!=0) __b_screen.setPixel(col_s, lin_s, 0xFF000000); // carré à 2
    col_s++; if (col_s==nbrenc) {
     lin_s++;
     col_s=0;
     adr=((adr+1)&0xffffe)+__rightmargin;
     continue mainLoop;
    }
    if ((aNibble&8)!=0) __b_screen.setPixel(col_s, lin_s, 0xFF000000);  // carré à 3
    col_s++; if (col_s==nbrenc) {
     lin_s++;
     col_s=0;
     adr=((adr+1)&0xffffe)+__rightmargin;
     continue mainLoop;
    }
  }
  // Always flags the main view, whether or not anything changed.
  __lcd._refresh=true;
 }
 }
// ========================
 public static void dis0Write(int adr, byte aNibble) {
  synchronized(__onDrawDstRectF) { 
  // dis0 rows are 36 nibbles, which is 144 pixels and fills the bitmap's full width.
  int y=adr/36;
  int x=(adr%36)<<2;
  
  if ((aNibble&1)!=0) __b_dis0.setPixel(x, y, 0xFF000000); else __b_dis0.setPixel(x, y, 0xffe6f0e6);
  x++; if ((aNibble&2)!=0) __b_dis0.setPixel(x, y, 0xFF000000); else __b_dis0.setPixel(x, y, 0xffe6f0e6);
  x++; if ((aNibble&4)!=0) __b_dis0.setPixel(x, y, 0xFF000000); else __b_dis0.setPixel(x, y, 0xffe6f0e6);
  x++; if ((aNibble&8)!=0) __b_dis0.setPixel(x, y, 0xFF000000); else __b_dis0.setPixel(x, y, 0xffe6f0e6);
  __lcd._refresh=true;
 }
 }
//=======================
 public static void dis0Set(int size, int offset) {
  __dis0Size=size;
  __dis0Offset=offset;
  // A size of 0 hides the band, and rajData then gives its rows back to the main area.
  __dis0Vis=(size>0);

  rajData();
  
 }
//=======================
 public static void buildDis0() {
  synchronized(__onDrawDstRectF) {
  __b_dis0.eraseColor(0xffe6f0e6);
  
  int lin_s=0, col_s=0;

  // 0x1000 nibbles at 36 per row make 113 full rows plus 28 nibbles, so rows 0..113 are touched,
  // which fills the 114-row bitmap.
  mainLoop: for(int adr=0;adr<0x1000;adr++) {
    byte aNibble=Saturn.readNib((byte)7, adr);
    if ((aNibble&1)!=0) __b_dis0.setPixel(col_s, lin_s, 0xFF000000); // carré à 0
    col_s++; 
    if ((aNibble&2)!=0) __b_dis0.setPixel(col_s, lin_s, 0xFF000000); // carré à 1
    col_s++; 
    if ((aNibble&4)!=0) __b_dis0.setPixel(col_s, lin_s, 0xFF000000); // carré à 2
    col_s++; 
    if ((aNibble&8)!=0) __b_dis0.setPixel(col_s, lin_s, 0xFF000000);  // carré à 3
    col_s++; if (col_s==144) {
     lin_s++;
     col_s=0;
     continue mainLoop;
    } 
  }
  // Requests a redraw only when the band is visible.
  if (__dis0Vis) {
   __lcd._refresh=true;
  }
 }
 }
 // =======================
 static float __lcdL;
 static float __lcdT;
 static float __lcdR;
 static float __lcdB;
 
 private Bitmap _background=null;
 public static int __width;
 private static RectF __lcdDstRectF=new RectF();
 private static RectF __annDstRectF=new RectF();
 private static Rect __annSrcRect=new Rect();
 
 /**
  * Besides giving onDraw's destination, this object is the monitor that guards all shared drawing
  * state and signals the __Display thread.
  */
 private static RectF __onDrawDstRectF=new RectF();
 
 static RectF __screenDstRectF=new RectF();
 static RectF __menuDstRectF=new RectF();
 private static RectF __dis0DstRectF=new RectF();
 
 static Rect __screenSrcRect=new Rect();
 static Rect __menuSrcRect=new Rect();
 
 private static Bitmap __b_annun;
 
 private static Rect __lcdSrcRect=new Rect();
 private static Rect __dis0SrcRect=new Rect();
 
 private static boolean __sleep;
// ============================
 public Lcd(Context ctx, int which) {
  super(ctx);

  __context=ctx;
  
  if (__b_screen==null) {
   // Shared bitmaps are created only once, by the first view built; 144 columns leave room beyond
   // the 131 that are shown.
   __b_screen=Bitmap.createBitmap(144, 0x50, Bitmap.Config.RGB_565);
   __b_screen.eraseColor(0xffe6f0e6);
  }
  
  if (__b_menu==null) {
   __b_menu=Bitmap.createBitmap(144, 0x50, Bitmap.Config.RGB_565);
   __b_menu.eraseColor(0xffe6f0e6);
  }
  
  if (__b_annun==null) {
   __b_annun=BitmapFactory.decodeResource(getResources(), R.drawable.hp48sannun);
  }
  
  if (__b_dis0==null) {
   __b_dis0=Bitmap.createBitmap(144, 114, Bitmap.Config.RGB_565);
   __b_dis0.eraseColor(0xffe6f0e6);
  }
  
  // which selects the role: 0 is the main LCD, 1 the annunciator strip, and 2 and 3 are filler
  // bands that only draw their background.
  if (which==0) {
   __lcd=this;
   // The heights use __zoomX, so setSize must run first; Bitmap.createBitmap rejects a zero
   // height.
   _background=Bitmap.createBitmap(Util.__widthLRef, __zoomX*80, Bitmap.Config.RGB_565); 
   _background.eraseColor(0xffe6f0e6); 
   setClickable(true);
  }
  else if (which==1) {
   __annunciators=this;
   _background=Bitmap.createBitmap(Util.__widthLRef, __zoomX*8, Bitmap.Config.RGB_565); 
   _background.eraseColor(0xffe6f0e6); 
   setClickable(false);
  }
  else if (which==2) {
   __bot=this;
   _background=Bitmap.createBitmap(Util.__widthLRef, __zoomX*3, Bitmap.Config.RGB_565); 
   _background.eraseColor(0xffe6f0e6); 
   setClickable(false);
  }
  else if (which==3) {
     __top=this;
     _background=Bitmap.createBitmap(Util.__widthLRef, Util.__hd_top, Bitmap.Config.RGB_565); 
     _background.eraseColor(0xffe6f0e6); 
     setClickable(false);
    }
  
  setFocusable(false);
  setFocusableInTouchMode(false);
  
  // Only the first view builds the display thread.
  if (__display==null) __display=new __Display();
 }
// ============================
 private boolean _refresh=false;
// ============================
 
 private static void drawAnn49(Canvas canvas) {
  // Each lit glyph is cut from the 16-pixel-high strip and scaled into its slot between __annT and
  // __annB.
  for(int i=0;i<6;i++) if (__annun[i]){
   __annSrcRect.set(__annun_x_o[i], 0, __annun_x_o[i]+__annun_w_o[i], 16);
   __annDstRectF.set(__annun_p_o[i], __annT, __annun_p_o[i]+__annun_w[i], __annB);
   canvas.drawBitmap(__b_annun, __annSrcRect, __annDstRectF, __annP);
  }
 }
// ============================
 public void refresh() {
  synchronized(__onDrawDstRectF) {
   _refresh=true;
  }
 }
// ============================
 public static void write_annun(int which, byte value) {
  // Starts from the pending flag, so a redraw already requested is not cancelled when nothing
  // changes.
  boolean refresh=__annunciators._refresh;
  
  synchronized(__onDrawDstRectF) {
   if (which==0) {
    // != binds tighter than ^, so this XORs two booleans and is true only when the stored state
    // differs from the bit.
    if (__annun[0]^(value&1)!=0) { __annun[0]=(value&1)!=0; refresh=true; }
    if (__annun[1]^(value&2)!=0) { __annun[1]=(value&2)!=0; refresh=true; }
    if (__annun[2]^(value&4)!=0) { __annun[2]=(value&4)!=0; refresh=true; }
    if (__annun[3]^(value&8)!=0) { __annun[3]=(value&8)!=0; refresh=true; }
   }
   else {
    if (__annun[4]^(value&1)!=0) { __annun[4]=(value&1)!=0; refresh=true; }
    if (__annun[5]^(value&2)!=0) { __annun[5]=(value&2)!=0; refresh=true; }
    
    // Bit 3 of the second group switches the whole annunciator strip on or off.
    if (__enableAnn^(value&8)!=0) { __enableAnn=(value&8)!=0; refresh=true; }
    
   }
   
   
   __annunciators._refresh=refresh;
  }
 }
// ============================
 public static void lcdOn() {
  __startNano=System.nanoTime();
 }
// ============================
 private float lastX=0;
 @Override
 public boolean onTouchEvent(MotionEvent event) {
  // Keeps the last touch position for lcdTouchedShort.
  lastX=event.getX();
  return super.onTouchEvent(event);
 }
// ============================
 public boolean lcdTouchedShort() {
  if (this==__lcd) {
   // The view splits into thirds: at width 1080, x above 720 toggles and x below 360 opens help.
   if (lastX>(__width*2/3)) {
    ((HP49GPActivity)__context).toggleVisine();
    
    return false;
   }
   else if (lastX<__width/3) {
    if (__annun[5]) {
     Toast.makeText(__context, "No help while IO activity", Toast.LENGTH_SHORT).show();
    }
    else {
     Intent intent = new Intent(__context, HelpActivity.class);
     __context.startActivity(intent);
    }
    
    return false;
   }
   
   // Returns true only for the middle third of the main view; every other case returns false.
   return true;
  }
  else return false;
 }
// ============================
 @Override
protected void onDraw(Canvas canvas) {
  
  super.onDraw(canvas);
  
  float w=getMeasuredWidth();
  float h=getMeasuredHeight();
  
  // The background stretches over the whole measured view.
  __onDrawDstRectF.set(0,0,w,h);

  synchronized(__onDrawDstRectF) {
   if (this==__lcd) {
    // Layers are drawn in order: background, then main screen, menu and dis0, with later layers on
    // top.
    canvas.drawBitmap(_background, null, __onDrawDstRectF, __annL);
   
    if (__enableLcd) {
     canvas.drawBitmap(__b_screen, __screenSrcRect, __screenDstRectF, __annL);
     if (__menuVis) {
      canvas.drawBitmap(__b_menu, __menuSrcRect, __menuDstRectF, __annL);
     }

     if (__dis0Vis) {
      canvas.drawBitmap(__b_dis0, __dis0SrcRect, __dis0DstRectF, __annL);
     }
    }
    // Clearing the flag here drops requests that came in before this draw.
    _refresh=false;
   }
   else if (this==__annunciators) {
    canvas.drawBitmap(_background, null, __onDrawDstRectF, __annL);
    if (__enableAnn) drawAnn49(canvas);
    _refresh=false;
   }
   else {
    canvas.drawBitmap(_background, null, __onDrawDstRectF, __annL);
    
   }
  }
 }
// ====================
 public static void doRefresh() {
  synchronized(__onDrawDstRectF) {
   // Wakes the display thread parked in wait; Java requires holding the monitor to call notify.
   __onDrawDstRectF.notify();
  }
 }
// ====================
 public static void kill() {
  if (__display!=null) {
   // Stops the loop, then wakes the thread so it can see the flag and exit.
   __display.kill();
   doRefresh();
  }
 }
// ====================
 public static void reload() {
  if (__display==null) {
   if (__lcd!=null) {
    // __Display is an inner class, so it needs an enclosing instance, and __lcd supplies it.
    __display=__lcd.new __Display();
   } else Log.d(__D_TAG, "null __lcd display");
  }
 }
// ====================
 public static void start() {
  if (__display!=null) {
   // A Java Thread can be started only once, so an already running thread is left alone; after
   // starting, every bitmap is rebuilt from memory.
   if (!__display.isAlive()) {
    __display.start();
    rajData();
    if (__b_screen!=null) {
     buildScreen();
    }
    if (__b_menu!=null) {
     buildMenu();
    }
    if (__b_dis0!=null) {
     buildDis0();
    }
   }
  } else Log.d(__D_TAG, "null display");
 }
// ====================
 private class __Display extends Thread {
  private boolean __run=true;
  public void kill() {
   __run=false;
  }
  @Override
  public void run() {
   for(;__run;) {
    // Polls once a second until the emulator core exists.
    if (Saturn.__saturn==null) {
     try {
      sleep(1000);
     }
     catch(InterruptedException e1) {}
     continue;
    }
    
    synchronized(__onDrawDstRectF) {
     if (__lcd._refresh) { 
      __lcd._refresh=false;
      __lcd.postInvalidate();
     }
     if (__annunciators._refresh) { 
      __annunciators._refresh=false;
      __annunciators.postInvalidate();
     }
     
     {
      try {
       // wait releases the lock while parked, so writers can proceed; doRefresh's notify ends the
       // wait.
       __onDrawDstRectF.wait();
      }
      catch(InterruptedException e) {
      }
     }
    }
   }
   // Clearing the reference lets reload build a fresh thread.
   __display=null;
  }
 } 
// ====================
 final static private long __clockPeriod=1000000000L/4096L;
 
 public static byte lcdVbl() {
  long n=(System.nanoTime()-__startNano)/__clockPeriod;
  
  // Counts down 63..0 and repeats every 64 ticks, e.g. tick 70 gives 70&63 = 6, so the result is
  // 57.
  return (byte)(63-(n&63));
 }
// ======================
 public static boolean loadStateBuff(BufferedReader br) {
	 
	 // Lines are read in exactly the order saveStateBuff writes them.
	 try {
		 Lcd.__enableLcd=Boolean.parseBoolean(br.readLine());
		 Lcd.__enableAnn=Boolean.parseBoolean(br.readLine());
		 Lcd.__startScreen=Integer.decode(br.readLine());
		 Lcd.__startMenu=Integer.decode(br.readLine());
		 Lcd.__endScreen=Integer.decode(br.readLine());
		 Lcd.__endMenu=Integer.decode(br.readLine());
		 Lcd.__leftmargin=Integer.decode(br.readLine());
		 Lcd.__rightmargin=Integer.decode(br.readLine());
		 Lcd.__offsetMenu=Integer.decode(br.readLine());
		 Lcd.__dis0Size=Integer.decode(br.readLine());
		 Lcd.__dis0Offset=Integer.decode(br.readLine());
		 Lcd.__dis0Vis=(Integer.decode(br.readLine())!=0);

		 Util.readFlagBuff(br,__annun,0,5);
		 
	 } catch (Exception e) {
		 // Any parse or read failure returns false, and fields already read keep their new values.
		 return false;
	 }
	 
	 
	 return true;
 }
 public static void saveStateBuff(BufferedWriter bw) throws IOException {
  // Each value goes on its own line; loadStateBuff depends on this order.
  bw.write(__enableLcd+"\n");
  bw.write(__enableAnn+"\n");
  bw.write(__startScreen+"\n");
  bw.write(__startMenu+"\n");
  bw.write(__endScreen+"\n");
  bw.write(__endMenu+"\n");
  bw.write(__leftmargin+"\n");
  bw.write(__rightmargin+"\n");
  bw.write(__offsetMenu+"\n");
  bw.write(__dis0Size+"\n");
  bw.write(__dis0Offset+"\n");
  // Stored as 1 or 0 because loadStateBuff decodes it as an integer.
  bw.write((__dis0Vis?1:0)+"\n");
  
  Util.writeFlagBuff(bw, __annun,0,5);
 }
// ====================
 public static void refreshAll() {
  // Re-derives the layout, marks both views and wakes the thread; __lcd and __annunciators must
  // already exist.
  rajData();
  
  __lcd.refresh();
  __annunciators.refresh();

  doRefresh();
  
 }
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
 static final Object lockObj=new Object();
 
 private static SoundPool __soundP=null;
 private static int[] __ton={0,0,0,0,0,0,0};

 public static void endSound() {
  synchronized(lockObj) {
	  if (__soundP!=null) {
		  // A playing tone is stopped and Saturn is told the sound ended before the pool is
		  // released.
		  if (__streamID>0) {
			  __soundP.stop(__streamID);
			  __streamID=0;
			  try {
				  Saturn.resetSoundOn();
			  } catch (Exception e) {}
		  }  
		  __soundP.release();
		  __soundP=null;
	 }   
  }
 } 
//==============
 public static void initSound() {
  if (__soundP==null) {
   // Uses SoundPool.Builder on Lollipop and later, and the older constructor before that.
   if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
    SoundPool.Builder builder=new SoundPool.Builder();
    // One stream, so only one tone can sound at a time.
    builder.setMaxStreams(1);
    __soundP=builder.build();
   } else __soundP=new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
   
   
   // Seven looping tones are loaded, each about half the pitch of the one before; playSound picks
   // one by index.
   __ton[0]=__soundP.load(Util.__context, R.raw.ton8820s, 1);
   __soundP.setLoop(__ton[0], -1);

   __ton[1]=__soundP.load(Util.__context, R.raw.ton4410s, 1);
   __soundP.setLoop(__ton[1], -1);

   __ton[2]=__soundP.load(Util.__context, R.raw.ton2205s, 1);
   __soundP.setLoop(__ton[2], -1);

   __ton[3]=__soundP.load(Util.__context, R.raw.ton1102s, 1);
   __soundP.setLoop(__ton[3], -1);

   __ton[4]=__soundP.load(Util.__context, R.raw.ton0551s, 1);
   __soundP.setLoop(__ton[4], -1);

   __ton[5]=__soundP.load(Util.__context, R.raw.ton0275s, 1);
   __soundP.setLoop(__ton[5], -1);

   __ton[6]=__soundP.load(Util.__context, R.raw.ton0137s, 1);
   __soundP.setLoop(__ton[6], -1);
  }
 }
//=======================

 public static int __streamID=0;
 
 public static void playSound(int freq, int len) {
  int ton=0; float frate;
  
  if (freq> 8820) freq= 8820;
  if (freq<   69) freq=   69;
  // The chosen tone is the lowest one at or above freq, played at rate freq/base. For example,
  // 1000 picks tone 3 at 1000/1102 ≈ 0.91, and the clamp to 69 keeps the rate near 0.5.
  if (freq<=  137) { ton=6; frate=freq/137.0f; }
  else if (freq<=  275) { ton=5; frate=freq/275.0f; }
  else if (freq<=  551) { ton=4; frate=freq/551.0f; }
  else if (freq<= 1102) { ton=3; frate=freq/1102.0f; }
  else if (freq<= 2205) { ton=2; frate=freq/2205.0f; }
  else if (freq<= 4410) { ton=1; frate=freq/4410.0f; }
  else { ton=0; frate=freq/8820.0f; }
  
  // A request is ignored while a tone is still playing.
  if (__streamID==0) {
   synchronized(lockObj) {
    if (__soundP!=null) {
     __streamID=__soundP.play(__ton[ton], 0.4f, 0.4f, 0, -1, frate);
     // The tone loops until __StopSound runs len milliseconds later on the main view's thread.
     __lcd.postDelayed(__lcd.__StopSound,len);
    }
   }
  }
 }
//====-=-=

 private Runnable __StopSound=new Runnable() {
  @Override
  public void run() {
   // Stops only an active stream, then tells Saturn the sound ended; the pool itself is kept.
   synchronized(lockObj) {
    if (__soundP!=null) {
     if (__streamID>0) {
      __soundP.stop(__streamID);
      __streamID=0;
      try {
       Saturn.resetSoundOn();
      } catch (Exception e) {}
     }
    }
   }
  }
 };

}
