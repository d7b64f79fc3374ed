/*
 * Runs the calculator emulator inside an Android activity: it builds the screen from display
 * metrics, drives the emulator on a background timer and offers menus for settings, resets and
 * file tools. onCreate sets the storage folders, creates the emulator without starting it
 * (reLoad(false)) and builds the views with doScreen. onStart, onResume and onRestart call
 * reLoad(true), which schedules Saturn.__saturn every SLOT milliseconds only while no task handle
 * is held. onPause stops the emulator, saves its state and drops that handle. The list dialogs
 * keep their choices in static fields that their click callbacks read back, and the name-input
 * dialogs share one text field and one dialog field.
 */
package o2s.emul.hp49gp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class HP49GPActivity extends Activity {
	/**
	 * Period in milliseconds of the scheduled emulator run. The About box also divides
	 * Saturn.__sum per Saturn.__calls by it to show a speed figure.
	 */
	public static final long SLOT=50L;
	/**
	 * Both set by doScreen from the display metrics. __xdpi holds scaledDensity, not an x density,
	 * and createVisine uses it as the layout weight of the paper button table.
	 */
	static int __dpi=0;
	static float __xdpi=0.0f;
	BufferedWriter __br;
	FileOutputStream __file;
	/**
	 * A single thread, so emulator runs never overlap. It is shut down in onDestroy and cannot
	 * schedule again after that.
	 */
	private final ScheduledExecutorService scheduler =
			Executors.newScheduledThreadPool(1);
	/**
	 * Handle of the running emulator task. Null means nothing is scheduled, which is how reLoad
	 * avoids scheduling twice when onStart and onResume both run.
	 */
	private ScheduledFuture<?> saturnHandler;
	/**
	 * Root content view. doScreen empties it and replaces it on every rebuild.
	 */
	private LinearLayout __linear=null;
	/**
	 * Paper panel that Visine draws into. It starts INVISIBLE and is layered over the keypad.
	 */
	private LinearLayout __linearP=null;
	private Lcd __lcdView=null;
	private Lcd __annView=null;
	private Lcd __botView=null;
	private Lcd __topView=null;
	private Visine __visine=null;
	private PopupMenu __menu=null;
	/**
	 * Display column (optional top strip, annunciators, LCD), used only in landscape.
	 */
	private LinearLayout __linearN=null;
	/**
	 * Portrait column holding the annunciators, LCD, bottom strip and keypad.
	 */
	private LinearLayout __linearC=null;
	/**
	 * Inflated settings layout. The OK handler reads the widgets from it again when it saves.
	 */
	private View __view=null;
	private static final String __D_TAG="HP49+Act";
	/**
	 * Becomes true when the permission is already held or is granted in
	 * onRequestPermissionsResult, and false when it is refused.
	 */
	private static boolean __writeExternalAllowed;
	private static final int MPR_REQUEST_WRITE_EXTERNAL=1;
	private static String __dataDir;
	private static File __path_in;
	/**
	 * Set by the Deep reset action just before finish(). onDestroy then deletes the private file
	 * auto.49gp and clears the flag.
	 */
	private boolean __deepreset=false;
	/**
	 * Hides the status and navigation bars in sticky immersive mode. It is called again after menu
	 * and dialog actions so the emulator stays full screen.
	 */
	private void full() {
		// The immersive flags need API 19, hence the guard.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
			getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN
				|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE
				|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

// call this in onCreate
	private void checkPermissions() {
		// The request is asynchronous: when permission is missing, the flag keeps its old value
		// until onRequestPermissionsResult is called.
		if(ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!=PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this,
				new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				MPR_REQUEST_WRITE_EXTERNAL);
		else __writeExternalAllowed=true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
					String permissions[],int[] grantResults) {
		if(requestCode==MPR_REQUEST_WRITE_EXTERNAL) {
			// An empty result array, as when the request is interrupted, counts as a refusal.
			if ((grantResults.length>0) &&
			   (grantResults[0]==PackageManager.PERMISSION_GRANTED))
			// success
				__writeExternalAllowed=true;
			else __writeExternalAllowed=false;
		}
	}

	/**
	 * Holds the Visine paper view. The Refresh button detaches and re-adds that view here.
	 */
	public ScrollView __scrollP=null;
	
	private Button __buttonPower=null;
	private Button __buttonSize=null;
	private Button __buttonRefresh=null;
	private Button __buttonAdv=null;
	private Button __buttonSave=null;
	private Button __buttonNew=null;
	private HP49GPActivity __self=null;
	/**
	 * Number used in the next saved paper name. It wraps from 99 to 0 and is reset to 0 when the
	 * printer is switched off.
	 */
	private int __paperNumber=0;
	/**
	 * Called once from the static initializer, after the native library has loaded.
	 */
	private native static void nativeInit();
 
   /**
    * Static so the OK handler built in setSettings can close the dialog it belongs to.
    */
   private static Dialog __dialog=null;
	/**
	 * Shared by the rename, save and paper-size dialogs. Each OK handler reads whichever field its
	 * own dialog created last.
	 */
	private EditText _edit;
	
	/**
	 * The cast makes the speed division floating point, so fractions are kept. With zero calls the
	 * figure prints as NaN or Infinity instead of throwing.
	 */
	private void about() {
		AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("About Go49g+ v1.3.0");
		alertDialogBuilder.setMessage("(c) 2013-18 by Sam Placeholder\n"+
				"Icon by Kim Sample\n"+
		String.format(" Speed: %8.4g",
				(double)Saturn.__sum/Saturn.__calls/SLOT));
		AlertDialog alertDialog=alertDialogBuilder.create();
		alertDialog.show();
		full();
   }

	/**
	 * Cannot be cancelled by touching outside or pressing back, so only OK closes it. The menu
	 * shows it in place of About when Saturn.getRomOk() is false.
	 */
	private void noRom() {
		AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("Please put a rom file named '4950_215.bin' "+
				"or '2MB_215f.bin' in the 'Download' directory of your device.\n"+
				"Be sure to grant write_external permission when asked too.\n\n"+
				"(c) 2013-18 by Sam Placeholder");
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton(
				"Ok",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
							// close the dialog
							dialog.cancel();
					}
				});
		alertDialogBuilder.setTitle("go49gp: No rom found !");
		AlertDialog alertDialog=alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Fills the widgets from the current static settings and writes them back only when OK is
	 * pressed. The seek bar is the exception: it updates Util.__scale on every move, even if the
	 * dialog is then left without OK. Always returns true.
	 */
	public boolean setSettings() {
		AlertDialog.Builder builder=
			new AlertDialog.Builder(this);
		builder.setTitle("Settings");
		__view=LayoutInflater.from(this)
			.inflate(R.layout.settings,null);
		Spinner spiSpe=(Spinner)__view.findViewById(R.id.spinner1);
		ArrayAdapter<CharSequence> adapterSpe=
				ArrayAdapter.createFromResource(this,
				R.array.speeds,android.R.layout.simple_spinner_item);
		adapterSpe.setDropDownViewResource(
			android.R.layout.simple_spinner_dropdown_item);
		spiSpe.setAdapter(adapterSpe);
		// The spinner starts from Saturn.__speed, but OK stores the new choice in Saturn.__nspeed.
		spiSpe.setSelection(Saturn.__speed);
		Spinner spiSki=(Spinner)__view.findViewById(R.id.spinner2);
		ArrayAdapter<CharSequence> adapterSki=
				ArrayAdapter.createFromResource(this,
				R.array.skins,android.R.layout.simple_spinner_item);
		adapterSki.setDropDownViewResource(
			android.R.layout.simple_spinner_dropdown_item);
		spiSki.setAdapter(adapterSki);
		spiSki.setSelection(Key.__skinNum);
		CheckBox hiddenBox=(CheckBox)__view.findViewById(R.id.checkBox4);
 		hiddenBox.setVisibility(View.INVISIBLE);
		CheckBox hapticBox=(CheckBox)__view.findViewById(R.id.checkBox1);
		hapticBox.setChecked(Saturn.__hapticFeedback);
		CheckBox beepBox=(CheckBox)__view.findViewById(R.id.checkBox2);
		beepBox.setChecked(Saturn.__beepFeedback);
		CheckBox portraitBox=(CheckBox)__view.findViewById(R.id.checkBox3);
		portraitBox.setChecked(Saturn.__portrait);
		SeekBar seekS=(SeekBar)__view.findViewById(R.id.seekBar1);	
		// Scale steps run from 0 to 20. OK turns the step into Util.__fscale.
		seekS.setMax(20);
		seekS.setProgress(Util.__scale);
		seekS.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener() {
		
			public void onStartTrackingTouch(SeekBar seekBar) {
				// nothing to do, will read later value
			}
		
			public void onStopTrackingTouch(SeekBar seekBar) {
				// nothing to do, will read value later
			}
		
			public void onProgressChanged(SeekBar seekBar,
					int progress,boolean fromUser) {
				Util.__scale=progress;
			}
		
		});
		Button ok=
			(Button)__view.findViewById(R.id.settings_ok);
		
		ok.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				Saturn.__beepFeedback=
					((CheckBox)__view.findViewById(R.id.checkBox2)).isChecked();
				Saturn.__hapticFeedback=
					((CheckBox)__view.findViewById(R.id.checkBox1)).isChecked();
				int position=
					((Spinner)__view.findViewById(R.id.spinner1))
					.getSelectedItemPosition();
				// The spinner position is stored directly as a byte, so the order of
				// R.array.speeds defines what each speed value means.
				Saturn.__nspeed=(byte)position;
				// Step/10+0.5 maps 0..20 to 0.5..2.5. For example, step 10 gives 1.5 and step 0
				// gives 0.5.
				Util.__fscale=Util.__scale/10.0f+0.5f;
				boolean portrait=
					((CheckBox)__view.findViewById(R.id.checkBox3))
					.isChecked();
				// A new skin is cut for the screen as it stands; a new orientation rebuilds it.
				boolean shown=Saturn.__portrait;
				if(Saturn.__portrait!=portrait) {
					Saturn.__portrait=portrait;
					if(Saturn.__portrait) {
						((Activity)Util.__context)
						.setRequestedOrientation(ActivityInfo
						.SCREEN_ORIENTATION_PORTRAIT);
					} else {
						((Activity)Util.__context)
						.setRequestedOrientation(ActivityInfo
						.SCREEN_ORIENTATION_LANDSCAPE);
					}
				}
				int spiSki=
					((Spinner)__view.findViewById(R.id.spinner2))
					.getSelectedItemPosition();
				// Picking the skin that is already active does nothing. A new one is loaded, key
				// sizes are recomputed and everything is redrawn, using the orientation from
				// before this dialog.
				if(spiSki!=Key.__skinNum) {
					Key.__skinNum=spiSki;
					Util.loadSkin(getResources(),shown);
					Key.setSizeP3(shown);
					Key.refreshAll(shown);
					// Redraws the whole root area so the new skin appears.
					__linear.postInvalidate(0,0,Util.__width,Util.__height);
				}
				__dialog.dismiss();
				HP49GPActivity.this.full();
			}
		});
		builder.setView(__view);
		__dialog=builder.create();
		__dialog.show();
		return true;
	}
	
	/**
	 * Must be called after the views are rebuilt, because it anchors the menu on the new __annView
	 * and attaches its tap listener to the new __lcdView. Item ids 1 to 4 must match the cases of
	 * the switch below.
	 */
	public void preparePopUpMenu(View v) {
		__menu=new PopupMenu(getApplicationContext(),
				__annView);
		int order=Menu.FIRST;
		__menu.getMenu().add(Menu.NONE,1,order++,"Settings");
		__menu.getMenu().add(Menu.NONE,2,order++,"Actions");
		__menu.getMenu().add(Menu.NONE,3,order++,"Tools");
		__menu.getMenu().add(Menu.NONE,4,order++,"About");
		__menu.setOnMenuItemClickListener(
			new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				HP49GPActivity.this.full();
				switch(item.getItemId()) {
				case 1:
					HP49GPActivity.this.setSettings();
					break;
				case 2:
					doActions();
					break;
				case 3:
					doTools();
					break;
				case 4:
				   // About needs a valid ROM. Without one, the user sees how to supply it.
				   if(Saturn.getRomOk()) about();
					else noRom();
					break;
				// An unknown id returns false, so the click is not consumed.
				default:
					return false;
				}
				return true;
			}
		});
		__menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
			public void onDismiss(PopupMenu menu) {
				menu.dismiss();
				HP49GPActivity.this.full();
			}
		});
		// A tap opens the menu only when the Lcd view reports it as a short touch, so other
		// touches on the LCD do not open it.
		__lcdView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(__lcdView.lcdTouchedShort())
				__menu.show();
			}
		});
	}

	/**
	 * Item positions in __items are the "which" values the switch tests, so the two must stay in
	 * the same order.
	 */
	private void doActions() {
		String __items[]={
				"Press ON","Soft reset","Hard reset","Deep reset"};
		AlertDialog.Builder builderSingle=
				new AlertDialog.Builder(this);
		builderSingle.setTitle("Choose action to do:");
		builderSingle.setItems(__items,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				switch(which) {
				case 0: // press ON, let go after a short hold so the CPU sees it
					Key.pressOn();
					// The release is posted on the UI thread 200 ms later, so ON stays down long
					// enough to be seen.
					__lcdView.postDelayed(new Runnable() {
						public void run() {
							Key.releaseOn();
						}
					},200);
					break;
				case 1: // soft reset
					// Every reset also sets Saturn.__nspeed to 0 together with the reset flags.
					Saturn.__reset=true;
					Saturn.__nspeed=0;
					break;
				case 2: // hard reset
					Saturn.__nspeed=0;
					Saturn.writeNib((byte)0x5,0,(byte)0);
					Saturn.__reset=true;
					Saturn.__hardreset=true;
					break;
				// Also sets __deepreset and finishes the activity, so onDestroy deletes the saved
				// state file auto.49gp. The toast asks the user to force-stop and relaunch the
				// app.
				case 3: // deep reset
					Saturn.__nspeed=0;
					Saturn.__reset=true;
					Saturn.__hardreset=true;
					Saturn.writeNib((byte)0x5,0,(byte)0);
					Toast.makeText(HP49GPActivity.this,
"'Force stop' app in Android/Settings/Apps/go49g menu, then relaunch",Toast.LENGTH_LONG).show();
					__deepreset=true;
					finish();
					break;
				}
			}
		});
		builderSingle.create().show();
	}
	
	/**
	 * Item order must match the switch cases. Exports go to the root of __dataDir because the path
	 * passed is empty.
	 */
	private void doTools() {
		String __items[]={
				"Load on stack",
				"Save level 1",
				"Exports PRINTs",
				"Rename PRINT",
				"Delete PRINT"};
		AlertDialog.Builder builderSingle=
				new AlertDialog.Builder(this);
		builderSingle.setTitle("Choose tool to use:");
		builderSingle.setItems(__items,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				switch(which) {
				case 0: // load stack
					loadHpFile();
					break;
				case 1: // save stack
					saveHpFile();
					break;
				case 2: // export prints
					exportFiles("",".png","PRINT");
					break;
				case 3: // rename print
					renameFile(".png","PRINT");
					break;
				case 4: // delete print
					// This calls the two-argument list-and-choose overload below, not
					// Context.deleteFile(String).
					deleteFile(".png","PRINT");
					break;
				}
			}
		});
		builderSingle.create().show();
	}
	
	// true only when external storage is mounted writable
	private static boolean checkMedia() {
		String state=Environment.getExternalStorageState();
		return(Environment.MEDIA_MOUNTED.equals(state));
	}
	/**
	 * Shared between a list dialog and its click callback. They are static, so they outlive the
	 * dialog that set them.
	 */
	private static String[] __f_files;
	private static String __f_name;
	private static String __f_extend;
	private static String __f_kind;
	/**
	 * Lists the app's private files whose lowercased names end with extend. Because only the file
	 * name is lowercased, extend must be given in lowercase. Sorting happens before "Empty" is
	 * inserted, so that entry always comes first. For example, A.png, b.PNG and x.txt with ".png"
	 * give [A.png, b.PNG], or [Empty, A.png, b.PNG] when empty is true.
	 */
	private String[] listFiles(String extend,boolean empty) {
		String _files[]=fileList();
		ArrayList<String> files=
				new ArrayList<String>(_files.length);
		int _count=0;
		for(int ii=0;ii<_files.length;ii++) {
			if(_files[ii].toLowerCase().endsWith(extend)) {
				files.add(_files[ii]);
				_count++;
			}
		}
		Collections.sort(files, String.CASE_INSENSITIVE_ORDER);
		if(empty) {
			files.add(0,"Empty");
			_count++;
		}
		// _count equals the list size, so toArray fills the array exactly.
		String _ret[]=new String[_count];
		files.toArray(_ret);
		return _ret;
	}
	private static String[] __files;
	/**
	 * Saves the extension and kind for the name prompt. Choosing an entry puts its name in
	 * __f_name and opens getNewFileName.
	 */
	private void renameFile(String extend,String kind) {
		__f_extend=extend;
		__f_kind=kind;
		__files=listFiles(__f_extend,false);
		AlertDialog.Builder builderSingle=
				new AlertDialog.Builder(this);
		builderSingle.setTitle("Choose "+__f_kind+" to rename");
		builderSingle.setItems(__files,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				__f_name=__files[which];
				getNewFileName();
			}
		});
		builderSingle.create().show();
	}
	private Dialog _dialog;
	/**
	 * Asks for the new name. OK adds the extension unless the typed name already ends with it,
	 * ignoring case, so "scan" becomes "scan.png". An empty field becomes just the extension.
	 */
	private void getNewFileName() {
		_dialog=new Dialog(this);
		_dialog.setTitle("Rename "+__f_name+" as:");
		LinearLayout l=new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		TextView t=new TextView(this);
		t.setText("File name (no extension):");
		l.addView(t);
		_edit=new EditText(this);
		_edit.setText("");
		l.addView(_edit);
		TableRow row=new TableRow(this);
		// Width WRAP_CONTENT with weight 1 gives the two buttons equal shares of the row's spare
		// width.
		TableRow.LayoutParams prm=
			new TableRow.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.FILL_PARENT,1.0f);
		Button button=new Button(this);
		button.setText("OK");
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String filename=_edit.getText().toString();
				_dialog.dismiss();
				if(!filename.toLowerCase().endsWith(__f_extend))
					filename=filename+__f_extend;
				// The old file is removed only after the copy succeeded. On failure both names
				// stay as they were.
				if(copyFile(__f_name,filename)) {
					deleteFile(__f_name);
					Toast.makeText(HP49GPActivity.this,
					   __f_name+" renames as "+filename,Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(HP49GPActivity.this,
					   "Error renaming "+__f_name,Toast.LENGTH_SHORT).show();
				_dialog.dismiss();
			}
		});
		row.addView(button,prm);
		button=new Button(this);
		button.setText("Cancel");
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_dialog.dismiss();
			}
		});
		row.addView(button,prm);
		l.addView(row);
		_dialog.setContentView(l);
		_dialog.show();
	}
	/**
	 * Copies one private file to another in 1024-byte chunks and reports success. Equal names are
	 * refused because opening the target for output would first empty the source.
	 */
	private boolean copyFile(String f1,String f2) {
		int len;
		byte[] buffer=new byte[1024];
		if(f1.compareTo(f2)==0) return false;
		try {
			OutputStream output=openFileOutput(f2,MODE_PRIVATE);
			FileInputStream _file=openFileInput(f1);
			do {
				// The loop ends only when read returns -1. A zero-length read just goes around
				// again.
				len=_file.read(buffer,0,1024);
				if(len>0) output.write(buffer,0,len);
			} while(len!=-1);
			_file.close();
			output.close();
			return true;
		} catch(IOException|IllegalArgumentException e) {
			// A name with a path separator is refused by openFileOutput.
			return false;
		}
	}
	/**
	 * Lists the matching private files and deletes the one chosen with Context.deleteFile,
	 * reporting the result in a toast.
	 */
	private void deleteFile(String extend,String kind) {
		__f_kind=kind;
		__files=listFiles(extend,false);
		AlertDialog.Builder builderSingle=
				new AlertDialog.Builder(this);
		builderSingle.setTitle(
				String.format("Choose %s to delete",kind));
		builderSingle.setItems(__files,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				if(deleteFile(__files[which]))
					Toast.makeText(HP49GPActivity.this,
					String.format("%s %s deleted",
							__f_kind,__files[which]),Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(HP49GPActivity.this,
					String.format("%s %s delete failed",
							__f_kind,__files[which]),Toast.LENGTH_SHORT).show();
				__files=null;
			}
		});
		builderSingle.create().show();
	}
	/**
	 * Copies every private file with the given suffix into __dataDir/path, creating the folders
	 * first. The first failure stops the export and returns false, and files copied before it stay
	 * exported. On success the count is reported; for example, 3 files of kind PRINT give "3
	 * PRINTs exported".
	 */
	private boolean exportFiles(String path,String extend,String kind) {
		int len;
		int _j;
		byte[] buffer=new byte[1024];
		FileOutputStream output;
		if(!checkMedia()) {
			Toast.makeText(this,"No external media",Toast.LENGTH_SHORT).show();
			return(false);
		}
		File path_out_b=new File(__dataDir+"/"+path);
		path_out_b.mkdirs();
		String[] files=listFiles(extend,false);
		if(files.length==0) {
			Toast.makeText(this,
					String.format("No %s found",kind),
					Toast.LENGTH_SHORT).show();
			return(false);
		}
		int count=0;
		for(_j=0;_j<files.length;++_j) {
			try{
				File path_out=new File(path_out_b,files[_j]);
				output=new FileOutputStream(path_out);
				FileInputStream _file=openFileInput(files[_j]);
				do {
					len=_file.read(buffer,0,1024);
					if(len>0) output.write(buffer,0,len);
				} while(len!=-1);
				_file.close();
				output.close();
				++count;
			} catch(IOException e) {
				Toast.makeText(this,
						String.format("Error exporting %s",
								files[_j]),Toast.LENGTH_SHORT).show();
				return(false);
			}
		}
		Toast.makeText(this,
					String.format("%s %ss exported",count,kind),
					Toast.LENGTH_SHORT).show();
		return(true);
	}
	/**
	 * Set by listExternalFiles and sorted by loadHpFile. Its order must match the names shown,
	 * because the click callback indexes it with the chosen position.
	 */
	private static HpFile[] __hpFiles=null;
	/**
	 * Returns null both when nothing was listed and when the list is empty. Each entry is
	 * "name:kind".
	 */
	private String[] nameExternalFiles() {
		if(__hpFiles==null) return null;
		int max=__hpFiles.length;
		if(max==0) return null;
		String[] _ret=new String[max];
		for(int ii=0;ii<max;++ii) {
			_ret[ii]=__hpFiles[ii].name()+":"+__hpFiles[ii].kind();
		}
		return _ret;
	}
	/**
	 * Scratch buffer for the file filter, which reads the first 11 bytes of each candidate file
	 * into it.
	 */
	private static byte[] __dataFilter=new byte[12];
	private static String __fe_path;
	private static String __fe_extend;
	private static String __fe_kind;
	/**
	 * Lists the files under __dataDir/path whose first 11 bytes HpFile.goodFile accepts, skipping
	 * folders and names starting with "._". The result goes to __hpFiles. Returns false, leaving
	 * __hpFiles null, when no media is mounted or the listing returns null.
	 */
	private boolean listExternalFiles(String path,String extend,
					String kind,boolean empty) {
		__fe_extend=extend;
		__fe_kind=kind;
		__fe_path=path;
		__hpFiles=null;
		if(!checkMedia()) {
			Toast.makeText(this,"No external media",Toast.LENGTH_SHORT).show();
			return(false);
	   }
		__path_in=new File(__dataDir+"/"+path);
		__path_in.mkdirs();
		FilenameFilter dir_file_filterProg=new FilenameFilter() {
			public boolean accept(File dir,String name) {
				File file=new File(__path_in.getAbsolutePath()+"/"+name);
				if(!file.isFile()) return false;
				if(name.toLowerCase().startsWith("._")) return false;
				try {
					FileInputStream fis=new FileInputStream(file);
					try {
						// A file whose first read yields fewer than 11 bytes is rejected.
						if(fis.read(__dataFilter,0,11)!=11) {
							fis.close();
							return false;
						}
						boolean ret=HpFile.goodFile(__dataFilter);
						fis.close();
						return ret;
					} catch(Exception e) {
						fis.close();
					}
				} catch(Exception e1) {
					return(false);
				}
				return(false);
			}
		};
		File[] _files=__path_in.listFiles(dir_file_filterProg);
		if(_files==null) return false;
		int max=_files.length;
		__hpFiles=new HpFile[max];
		for(int ii=0;ii<max;++ii)
			__hpFiles[ii]=new HpFile(_files[ii]);
		return true;
	}

	/**
	 * Writes the object on stack level 1 to __dataDir/files, the folder loadHpFile lists, behind
	 * the 8-byte "HPHP49-C" header. The size is capped at 262144 units of Saturn.read, and each
	 * byte packs two of them.
	 */
	private boolean saveHpFile(String filename) {
		int addr1=Saturn.rplPick(1);
		int size=Saturn.rplObjectSize(addr1,262144);
		File path_hp=new File(__dataDir+"/files");
		path_hp.mkdirs();
		File path_out=new File(path_hp,filename);
		FileOutputStream output;
		try {
			output=new FileOutputStream(path_out);
			// write object header
			output.write((byte)'H');
			output.write((byte)'P');
			output.write((byte)'H');
			output.write((byte)'P');
			output.write((byte)'4');
			output.write((byte)'9');
			output.write((byte)'-');
			output.write((byte)'C');
			// pack two nibbles per byte, low nibble first
			while(true) {
				int _nibble=Saturn.read(addr1++);
				if(--size<=0) {
					// last character
					output.write((byte)_nibble);
					break;
				}
				_nibble|=(Saturn.read(addr1++)<<4);
				--size; // adj because we read one more
				output.write((byte)_nibble);
				if(size<=0) break;
			}
			output.close();
		} catch(Exception e) {
			Toast.makeText(this,"Error saving level 1",Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	/**
	 * Does nothing except show a toast when the stack is empty. Otherwise it asks for a name and
	 * appends ".hp49" unless the name already ends with it, ignoring case.
	 */
	private void saveHpFile() {
		if(Saturn.rplDepth()>0) {
			_dialog=new Dialog(this);
			_dialog.setTitle("Save level 1 as:");
			LinearLayout l=new LinearLayout(this);
			l.setOrientation(LinearLayout.VERTICAL);
			TextView t=new TextView(this);
			t.setText("File name (no extension):");
			l.addView(t);
			_edit=new EditText(this);
			l.addView(_edit);
			TableRow row=new TableRow(this);
			TableRow.LayoutParams prm=
				new TableRow.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.FILL_PARENT,1.0f);
			Button button=new Button(this);
			button.setText("OK");
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String filename=_edit.getText().toString();
					if(!filename.toLowerCase().endsWith(".hp49"))
						filename=filename+".hp49";
					if(saveHpFile(filename)) {
						Toast.makeText(HP49GPActivity.this,
							"Level 1 saved as "+filename,
							Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(HP49GPActivity.this,
							"Error saving level 1 as "+filename,
							Toast.LENGTH_SHORT).show();
					}
					_dialog.dismiss();
				}
			});
			row.addView(button,prm);
			button=new Button(this);
			button.setText("Cancel");
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					_dialog.dismiss();
				}
			});
			row.addView(button,prm);
			l.addView(row);
			_dialog.setContentView(l);
			_dialog.show();
		} else {
			Toast.makeText(this,"Stack empty !!",Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Shows the files in __dataDir/files that pass the header check, in sorted order. When none
	 * are found or listing fails, the names array is null and a toast ends the action.
	 */
	private void loadHpFile() {
		listExternalFiles("files","","hp49",true);
		if(__hpFiles!=null) Arrays.sort(__hpFiles);
		__f_files=nameExternalFiles();
		if(__f_files==null) {
			Toast.makeText(this,"No files directory ?",
				Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder builderSingle=
				new AlertDialog.Builder(this);
		builderSingle.setTitle("Choose file to load");
		builderSingle.setItems(__f_files,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				loadHpFile(__hpFiles[which]);
				__f_files=null;
			}
		});
		builderSingle.create().show();
	}
	
	/**
	 * Reads the whole file in one call and treats a short read as a loading error. The decoded
	 * object is copied into a new temporary in emulator RAM and pushed to level 1.
	 */
	private void loadHpFile(HpFile hpfile) {
		byte[] _buffer=new byte[hpfile.length()];
		// The stream is closed also when reading or parsing fails.
		try(FileInputStream _fis=
				new FileInputStream(hpfile.file())) {
			if(_fis.read(_buffer,0,hpfile.length())
					!=hpfile.length()) {
				Toast.makeText(this,
					"Error in loading file "+hpfile.name(),
					Toast.LENGTH_SHORT).show();
			} else {
				HpFile.setBuff(_buffer);
/*
 *   object data starts at nibble 16, right after the 8-byte HPHP49-C header
 */
				final int addr=16;
				// The size limit is the file's nibble count minus the header. For example, a
				// 100-byte file allows 200-16=184 nibbles.
				int size=HpFile.rplObjectSize(addr,hpfile.length()*2-addr);
				if(size!=-1) {
					// A zero address means there was not enough free RAM for the object.
					int nfa=Saturn.rplCreateTemp(size);
					if(nfa!=0) {
						HpFile.writeToRam(addr,nfa,size);					
						Saturn.rplPush(1,nfa);
						Toast.makeText(this,
							hpfile.name()+" loaded, press ON",
							Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this,
							"Not enough free ram",
							Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this,
						"Unknown kind of object",
						Toast.LENGTH_SHORT).show();
				}
				HpFile.resetBuff();
			}
		} catch(Exception e) {
			Toast.makeText(this,
				"Error in loading file "+hpfile.name(),
				Toast.LENGTH_SHORT).show();
		}
	}
	
	static {
		System.loadLibrary("native-lib");
		nativeInit();
	}

	/**
	 * True when the emulator is asleep and the LCD is disabled.
	 */
	private static boolean checkOff() {
		return(Saturn.__sleep&&!Lcd.__enableLcd);
	}

	/**
	 * Asks for a paper height in lines. Integer.decode also accepts hex and octal forms, so "0x20"
	 * gives 32 and "010" gives 8. Input that cannot be parsed becomes 100. A second toast appears
	 * when Visine.__heightLines differs afterwards from what was asked.
	 */
	private void newSize() {			// new size for paper
		_dialog=new Dialog(this);
		_dialog.setTitle("New paper size (lines)");
		LinearLayout l=new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		_edit=new EditText(this);
		_edit.setText(String.valueOf(Visine.__heightLines));
		_edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		l.addView(_edit);
		TableRow row=new TableRow(this);
		TableRow.LayoutParams prm=
			new TableRow.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.FILL_PARENT,1.0f);
		Button button=new Button(this);
		button.setText("OK");
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int lines;
				_dialog.dismiss();
				try {
					lines=
						Integer.decode(_edit.getText().toString());
				} catch(Exception e) {
					Toast.makeText(Util.__context,
						"Error, taken as 100 lines",Toast.LENGTH_SHORT).show();
					lines=100;
				}
				Visine.newSize(lines);
				if(Visine.__heightLines!=lines) {
					Toast.makeText(Util.__context,
						"VM error, taken as 100 lines",Toast.LENGTH_SHORT).show();
				}
				}
		});
		row.addView(button,prm);
		button=new Button(this);
		button.setText("Cancel");
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_dialog.dismiss();
			}
		});
		row.addView(button,prm);
		l.addView(row);
		_dialog.setContentView(l);
		_dialog.show();
	}
	
	/**
	 * Saves the paper as a private PNG named from the counter; for example, 7 gives
	 * paper-07_p.png. These names end in .png, so the PRINT tools can export, rename or delete
	 * them. The counter advances only after a successful save, and after 99 it returns to 00 and
	 * overwrites older names.
	 */
	private void savePaper() {
		try {
			FileOutputStream output=
				openFileOutput(String.format("paper-%02d_p.png",__paperNumber),MODE_PRIVATE);
			Visine.savePaper(output);
			output.close();
			Toast.makeText(this,String.format("Paper saved as paper-%02d_p.png",__paperNumber),
				Toast.LENGTH_SHORT).show();
			__paperNumber++;
			if(__paperNumber==100) __paperNumber=0;
		}catch(Exception e) {
			Toast.makeText(this,"Error saving paper",Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Fills the __linearP field, not its parameter, so the caller must assign __linearP first, as
	 * doScreen does. The scroll view gets weight 0.85 and the button table __xdpi*0.15; with
	 * scaledDensity 2 the split is 0.85 to 0.3.
	 */
	public void createVisine(final LinearLayout linearP) {
		__linearP.setOrientation(LinearLayout.VERTICAL);
		__linearP.setBackgroundColor(0xff000000);
		__scrollP=
			new ScrollView(this);
		__visine=new Visine(this);
		Visine.__down=false;
		__scrollP.addView(__visine,new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,0.0f));
		__linearP.addView(__scrollP,new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT,0,0.85f));
			
		TableRow.LayoutParams prm=
			new TableRow.LayoutParams(
				0,LayoutParams.FILL_PARENT,1.0f);
		TableLayout _table=new TableLayout(this);
		TableRow row=new TableRow(this);
		
		__buttonPower=new Button(this);
		__buttonPower.setTextSize(11);
		if(Visine.isOn()) {
			__buttonPower.setTextColor(0xff00ff00);
			__buttonPower.setText("On");
		} else {
			__buttonPower.setTextColor(0xffff0000);
			__buttonPower.setText("Off");
		}
		__buttonPower.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The label and colour follow the state after toggling: green "On" or red "Off".
				// The paper is reset in both cases.
				Visine.togglePower();
				if(Visine.isOn()) {
					__buttonPower.setTextColor(0xff00ff00);
					__buttonPower.setText("On");
					Visine.reset();
				} else {
					Visine.reset();
					__buttonPower.setTextColor(0xffff0000);
					__buttonPower.setText("Off");
					__paperNumber=0;
				}
			}
		});

		__buttonSize=new Button(this);
		__buttonSize.setTextSize(11);
		__buttonSize.setText("Size");
		__buttonSize.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				newSize();
			}
		});

		__buttonRefresh=new Button(this);
		__buttonRefresh.setTextSize(11);
		__buttonRefresh.setText("Refresh");
		__buttonRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// re-attach the paper view to the scroll view
				while(__scrollP.getChildCount()>0)
					__scrollP.removeViewAt(0);
				__scrollP.addView(__visine,new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,0.0f));
				Visine.__down=false;
			}
		});

		row.addView(__buttonPower,prm);
		row.addView(__buttonSize,prm);
		row.addView(__buttonRefresh,prm);
		_table.addView(row,new TableLayout.LayoutParams(
			LayoutParams.MATCH_PARENT,0,1.0f));

		row=new TableRow(this);
		__buttonAdv=new Button(this);
		__buttonAdv.setTextSize(11);
		__buttonAdv.setText("ADV");
		// Press on finger down and release on finger up. Any other touch action returns false and
		// is not consumed.
		__buttonAdv.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v,MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					__buttonAdv.setPressed(true);
					Visine.__pressADV();
					break;
				case MotionEvent.ACTION_UP:
					__buttonAdv.setPressed(false);
					Visine.__releaseADV();
					break;
				default:
					return(false);
				}
				return(true);
			}
		});
		
		__buttonSave=new Button(this);
		__buttonSave.setTextSize(11);
		__buttonSave.setText("Save");
		__buttonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				savePaper();
			}
		});
		
		__buttonNew=new Button(this);
		__buttonNew.setTextSize(11);
		__buttonNew.setText("New");
		__buttonNew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Visine.newPaper();
			}
		});
		
		row.addView(__buttonAdv,prm);
		row.addView(__buttonSave,prm);
		row.addView(__buttonNew,prm);

		_table.addView(row,new TableLayout.LayoutParams(
			LayoutParams.MATCH_PARENT,0,1.0f));
		
		__linearP.addView(_table,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,0,
				__xdpi*0.15f));
	}
	  
	/**
	 * Same immersive flags as full(), but callable from outside.
	 */
	public void fullScreen() {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
			getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN
				|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE
				|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

	}
	
	/**
	 * INVISIBLE hides the panel but keeps its place in the frame.
	 */
	public void toggleVisine() {
		if(__linearP.getVisibility()==View.VISIBLE)
			__linearP.setVisibility(View.INVISIBLE);
		else
			__linearP.setVisibility(View.VISIBLE);
	}

	/**
	 * Takes the portrait flag from the new orientation and leaves it as it was for any other
	 * value. It is then passed to doScreen with force false, so the two values match and no new
	 * orientation is requested; the screen is only rebuilt.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
       getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
			getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN
				|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE
				|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	   if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE) {
	   	Saturn.__portrait=false;
	   } else if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
	  		Saturn.__portrait=true;
	   }
		doScreen(getResources(),Saturn.__portrait,false); 
		__linear.postInvalidate(0,0,Util.__width,Util.__height);
		Lcd.refreshAll();
	}
	
	/**
	 * Empties and drops the containers of the previous screen, then requests an orientation when
	 * force is set or the flag changed. It then sizes the LCD, skin and keys from the real display
	 * size and builds one of two layouts. Portrait stacks everything in a column and overlays the
	 * paper panel at the bottom at keypad height. Landscape lets the keypad fill the frame, with
	 * the display column on top at Lcd.__width and a 510-pixel paper panel at the bottom right.
	 */
	public void doScreen(Resources res,boolean portrait,boolean force) {
/*
 *  destroys current screen if any
 */		
		if(__linearN!=null) {
			while(__linearN.getChildCount()>0)
				__linearN.removeViewAt(0);
		}
		__linearN=null;
		if(__linearP!=null) {
			while(__linearP.getChildCount()>0)
				__linearP.removeViewAt(0);
		}
		__linearP=null;
		if(__linearC!=null) {
			while(__linearC.getChildCount()>0)
				__linearC.removeViewAt(0);
		}
		__linearC=null;
		if(__linear!=null) {
			while(__linear.getChildCount()>0)
				__linear.removeViewAt(0);
		}
		__linear=null;
		// The non-short-circuit | gives the same result as || here.
		if(force|(portrait!=Saturn.__portrait)) {
			Saturn.__portrait=portrait;
			if(Saturn.__portrait) {
				setRequestedOrientation(ActivityInfo
						.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo
						.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		DisplayMetrics dm=new DisplayMetrics();
		// getRealMetrics needs API 17 and counts the area under the system bars, which matters
		// because the bars are hidden.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		} else {
			getWindowManager().getDefaultDisplay().getMetrics(dm);
		}
		int realWidth=dm.widthPixels;
		int realHeight=dm.heightPixels;
		float fscale=dm.scaledDensity;
		__xdpi=dm.scaledDensity;
		__dpi=dm.densityDpi;
		Lcd.setSize(portrait,realWidth,realHeight);
		Util.initSkin(portrait,res,realWidth,realHeight,fscale);
		Key.setSizeP3(portrait);
		if(portrait) {
			Visine.setSize(portrait,realWidth,realHeight);
			__lcdView=new Lcd(this,0);
			__annView=new Lcd(this,1);
			__botView=new Lcd(this,2);
			__linearC=new LinearLayout(this);
			__linearC.setOrientation(LinearLayout.VERTICAL);
			__linearC.addView(__annView,new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,Util.__hd_ann,0.0f));
			__linearC.addView(__lcdView,new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,Util.__hd_lcd,0.0f));
			__linearC.addView(__botView,new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,Util.__hd_bot,0.0f));
			Key keypad=new Key(this,0);		// all keys
			__linearC.addView(keypad,new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,Util.__hd_key,0.0f));
			FrameLayout _fl0=new FrameLayout(this);
			_fl0.addView(__linearC);
			__linearP=new LinearLayout(this);
			__linearP.setOrientation(LinearLayout.VERTICAL);
			__linearP.setVisibility(View.INVISIBLE);
			createVisine(__linearP);
			_fl0.addView(__linearP,new FrameLayout.LayoutParams(
				realWidth,Util.__hd_key,Gravity.BOTTOM));
			// Z order keeps the paper panel above the display column. Before API 21, the order in
			// which views were added decides instead.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
				__linearC.setTranslationZ(1.0f);
				__linearP.setTranslationZ(2.0f);
			}
			__linear=new LinearLayout(this);
			__linear.addView(_fl0);
			preparePopUpMenu(__lcdView);
			setContentView(__linear);

		} else {
			Visine.setSize(portrait,510,realHeight);
			__lcdView=new Lcd(this,0);
			__annView=new Lcd(this,1);
			__botView=new Lcd(this,2);
			__linearN=new LinearLayout(this);
			__linearN.setOrientation(LinearLayout.VERTICAL);
			// The top strip exists only when the skin gives it a nonzero height.
			if(Util.__hd_top!=0) {
				__topView=new Lcd(this,3);
				__linearN.addView(__topView,new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,Util.__hd_top,0.0f));
			}
			__linearN.addView(__annView,new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,Util.__hd_ann,0.0f));
			__linearN.addView(__lcdView,new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,Util.__hd_lcd,0.0f));
			__linear=new LinearLayout(this);
			__linear.setOrientation(LinearLayout.HORIZONTAL);
			FrameLayout _fl0=new FrameLayout(this);
			Key keypad=new Key(this,0);		// all keys
			_fl0.addView(keypad,new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
			_fl0.addView(__linearN,new FrameLayout.LayoutParams(
				Lcd.__width,LayoutParams.MATCH_PARENT));
			__linearP=new LinearLayout(this);
			__linearP.setOrientation(LinearLayout.VERTICAL);
			__linearP.setVisibility(View.INVISIBLE);
			createVisine(__linearP);
			_fl0.addView(__linearP,new FrameLayout.LayoutParams(
					510,LayoutParams.MATCH_PARENT,Gravity.RIGHT|Gravity.BOTTOM));
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
				__linearN.setTranslationZ(1.0f);
				__linearP.setTranslationZ(2.0f);
			}
			__linear.addView(_fl0);
			preparePopUpMenu(__lcdView);
			setContentView(__linear);
		}
	}
	    
	/**
	 * Util.__context must be set before Util.doFiles and the later calls that use it. The window
	 * feature is requested before any content is set, which Android requires. reLoad(false)
	 * creates the emulator without scheduling it, leaving that to onStart and onResume. force=true
	 * applies the saved orientation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.__context=this;
		Util.doFiles();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
			getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN
				|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE
				|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		// From API 19, data goes to the app-specific external folder. Before that, it goes to a
		// go49gp folder at the external storage root.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
			__dataDir=getExternalFilesDir(null).getPath();
		} else {
			__dataDir=Environment.getExternalStorageDirectory().getPath()+"/go49gp";
		}
		// ask for writing permission
		checkPermissions();
	   Saturn.setDataDir(getFilesDir().getAbsolutePath()+"/");
	   Saturn.setDownloadDir(Environment.getExternalStorageDirectory()
					.getAbsolutePath()+"/"+Environment.DIRECTORY_DOWNLOADS);
	   reLoad(false);
		doScreen(getResources(),Saturn.__portrait,true); 
		Lcd.initSound();
	}
	
	/**
	 * With an existing emulator, it only schedules it, and only when doit is set and no task is
	 * running. Otherwise it constructs Saturn, which must leave Saturn.__saturn set, loads the
	 * saved calculator once while __valid is false, and schedules when doit is set. The first run
	 * starts after 10 ms and then every SLOT ms.
	 */
	private void reLoad(boolean doit) {
		if(Saturn.__saturn!=null) {
			if(doit&&(saturnHandler==null)) {
				Lcd.start();
				Io.updateTime();
				saturnHandler=scheduler.scheduleAtFixedRate(
					Saturn.__saturn,10,SLOT,TimeUnit.MILLISECONDS);
			}
		} else {
			new Saturn();
			if(Saturn.__saturn!=null) {
				if(!Saturn.__valid) Util.loadCalc(doit);
				Saturn.__valid=true;
				if(doit) {
					Lcd.start();
					Io.updateTime();
					saturnHandler=scheduler.scheduleAtFixedRate(
						Saturn.__saturn,10,SLOT,TimeUnit.MILLISECONDS);
				}
			} else {
				Toast.makeText(this,"Error starting emulation",
						Toast.LENGTH_SHORT).show();
			}
		}
		Lcd.initSound();
	}
	
	/**
	 * Called after onStop. It restores full screen and reloads the LCD before restarting the
	 * emulator.
	 */
	@Override 
	protected void onRestart() {
		super.onRestart();
		fullScreen();
		Lcd.reload();
		reLoad(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		reLoad(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		reLoad(true);
	}
	
	/**
	 * Saturn.kill() returning true leads to ending the sound and saving the calculator state.
	 * Clearing the handle lets the next reLoad(true) schedule a fresh task.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(Saturn.kill()) {
			Lcd.endSound();
			Util.saveCalc();
		}
		// The handle is null when the emulation did not start.
		if(saturnHandler!=null) saturnHandler.cancel(true);
		saturnHandler=null;
	}

	@Override 
	protected void onStop() {
		super.onStop();
	}
	  
	/**
	 * The scheduler cannot be used after shutdown. After a deep reset, the saved state file is
	 * deleted so the next launch starts without it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		scheduler.shutdown();
		Lcd.endSound();
		if(__deepreset) {
			deleteFile("auto.49gp");
			__deepreset=false;
		}
	}
	
}
