/*
 * Hosts a terminal page that runs a shell or script in a pseudo-terminal and draws its output in
 * an EmulatorView. restaurar chooses the session from the intent action or from a saved status.
 * Actions cover reattach by id, the preferred session, a script by id, a shell view and a script
 * file path. linkToCtl then starts a MyRunThread that reads the pty, queues chunks in cmdOut and
 * posts Runnables that drain them into the view on the UI thread. The fields ejecutando, salvado
 * and restaurada are shared by the layout listener, onNewIntent and
 * onRetainNonConfigurationInstance under the page's monitor, so each intent or saved status is
 * applied once. The page also builds an optional split on-screen keyboard and a status bar shown
 * and hidden by vertical flings.
 */
package os.tools.console;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Vector;

import os.tools.browser.FilerootAux;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.main.SMFragment;
import os.tools.main.launcherActivityReal;
import os.tools.manager.Preferences;
import os.tools.manager.androidShellPty;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;
import os.tools.widgets.Keyboard;
import java.io.IOException;

/**
 * Listens for preference changes to rebuild or resize the landscape keys, for clicks on the
 * kill/close icon, and for updatedScripts callbacks from androidShellPty while registered between
 * onResume and onPause.
 */
public class consoleActivity extends SMFragment 
							implements  SharedPreferences.OnSharedPreferenceChangeListener,
							View.OnClickListener, androidShellPty.scriptsButtons 
{
    private final static String LOG_TAG=consoleActivity.class.getName();

	/**
	 * Boolean extra read only by the two LAUNCH_SCRIPT actions; when it is absent the script runs
	 * without root.
	 */
	private static final String RUN_AS_ROOT_EXTRA = "RUN_AS_ROOT_EXTRA";
	
    /**
     * Used by runShell as the start of the data URI, so "shell:" plus a directory parses with
     * scheme "shell" and matches SCHEME_SHELL in parseIntent and restaurar.
     */
    private static final String ACTION_SHELL="shell:";
    /**
     * Prefix of an action that carries a session id, e.g. "reatach:3"; restaurar strips the prefix
     * and parses the rest with Integer.valueOf.
     */
    private static final String ACTION_REATACH="reatach:";
    /**
     * Prefix of an action that carries a configured script id, built by getLaunchIntent and parsed
     * back the same way as the reattach id.
     */
    private static final String ACTION_SCRIPT="script:";

    /**
     * Action used by launch(Context,long); the id travels in a scriptid URI, not in the action
     * string.
     */
    public static final String ACTION_SCRIPTID_RUN = "os.devwom.smanager.ACTION_SCRIPTID_RUN";
    
    private static final String AUTOCLOSE="autoclose";

    private static final String SCHEME_SHELL = "shell";

    /**
     * Both launch actions are handled identically: the intent data path names the script file.
     */
    private static final String LAUNCH_SCRIPT = "os.tools.devwom.action.LAUNCH_SCRIPT";
    private static final String LAUNCH_SCRIPT2 = "os.tools.scriptmanager.action.LAUNCH_SCRIPT";
    
    /**
     * Pixel height of one key row, measured after the keys are built; the key touch listener
     * divides the touch y by it to pick a row.
     */
    int KeyboardRowHeight;
	EmulatorView emulatorView;
	
	TextView exitcode;
	ImageView imgkill_close;
	
	/**
	 * Session currently on screen, holding its shell, emulator data and font size; putInBG sets it
	 * to null until the next restore.
	 */
	androidShellPty.dataEjecutando ejecutando=null;
	/**
	 * Status handed over from the previous instance across a configuration change; the first
	 * invoqueRestaurar applies it and clears it.
	 */
	consoleActivity.saveStatus salvado=null;
	/**
	 * Set once the current intent or saved status has been applied, so the layout listener,
	 * onNewIntent and onRetainNonConfigurationInstance never restore the same thing twice.
	 */
	boolean restaurada=false;
	
	/**
	 * Whether the shell is still producing output; it chooses between an empty label and the exit
	 * code, and between the stop and close icons.
	 */
	boolean running=false;
	/**
	 * Queue of byte[] chunks filled by the reader thread and drained on the UI thread; it is also
	 * the lock under which running changes.
	 */
	Vector cmdOut;
	consoleActivity.MyRunThread thread=null;

	/**
	 * A twenty-fifth of the longer screen side, set in restaurar; a downward fling must start
	 * within this distance of the top layout to show the status bar. E.g. 1280 px gives 51 px.
	 */
	int topMargin;
	
	private GestureDetector statusGestureDetector;
	/**
	 * Set by the first layout of the emulator view; onSMShow does nothing before that.
	 */
	boolean globalLayoutDone;

	View separators;
	View statusBar;

	Keyboard keyboard; 
	
///////////////////////////////////////////
// UI management
///////////////////////////////////////////
	@Override
	public Object onRetainNonConfigurationInstance() 
	{
		// The reader is stopped first so nothing appends to the view while its data is handed
		// over; join is retried because an interrupt of the calling thread only breaks one join.
		if (thread != null)
		{
			thread.terminar=true;
	    	thread.interrupt();
	    	while (thread.isAlive())
				try {
					thread.join();
				} catch (InterruptedException e) {/* nothing */}
		}
		
		// If nothing has been restored yet, the status received from the previous instance is
		// passed on unchanged, and setting the flag keeps the layout listener from applying it
		// here too.
		synchronized (this) {
			if (restaurada==false)
				{
					restaurada=true;
					return salvado;
				}
		}
		// Otherwise the current screen buffer is stored in the session before the snapshot, so the
		// next instance redraws the same contents.
		if (ejecutando!=null)
			ejecutando.setData(emulatorView.getData());
		// The saveStatus constructor also calls free on the emulator view.
		return new consoleActivity.saveStatus(this);
	}

	static int vueltas=0;

	/** True once the pager saw the finger slow down, so the gesture is the page's own. */
	boolean getSlowScrollProduced()
	{
		return isSlowScrollProduced();
	}
	
	@Override
    public void onCreateViewSMFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateViewSMFragment(inflater,container,savedInstanceState, R.layout.consoledialog);
		setTitleVisibility(View.GONE);

		setHasOptionsMenu(true);
		
		separators=findViewById(R.id.separators);
		statusBar=findViewById(R.id.statusbar);
		
		emulatorView=(EmulatorView)findViewById(R.id.out);
		emulatorView.setParent(this);
		// A long press on the terminal opens the context menu registered here.
		registerForContextMenu(emulatorView);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		emulatorView.setFocusable(true);
        emulatorView.setFocusableInTouchMode(true);
    	emulatorView.requestFocus();
        
        //////////////////////////
        // Handle the REAL keyboard
        //////////////////////////
		emulatorView.register(new TermKeyListener());
        
        //////////////////////////
        // Handle the extra key keyboard
        //////////////////////////
		LinearLayout extraKeysLayout=(LinearLayout)findViewById(R.id.extrakeys);
		// The extra keys row is handed to the view, which decides when to show it;
		// forceShowExtraKeys below overrides that while a finger is on the row.
		emulatorView.setExtaKeysLayout(extraKeysLayout);
		setLandscapeExtraKeys();
		
		// While a finger is down or moving on the extra-keys scroller the row is forced visible,
		// and any other action releases it; returning false lets the scroll view still scroll.
		findViewById(R.id.extrakeysscroll).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					emulatorView.forceShowExtraKeys(true);
					break;
				default:
					emulatorView.forceShowExtraKeys(false);
					break;
				}
				return false;
			}
		});
		// Modifier indicators use white for unpressed, green for pressed once and red for locked;
		// any other status throws.
		final int white = getResources().getColor(R.color.white);
		final int red = getResources().getColor(R.color.red);
		final int green = getResources().getColor(R.color.green);
        TermKeyListener.kStatusListener CtlListener = new TermKeyListener.kStatusListener() {
			// The indicator view is looked up once when the listener is created, not on every
			// change.
			private final View view = findViewById(R.id.sep_ctl); // preload it
			@Override
			public void onChange(TermKeyListener.kStatusListener.kStatus newStatus) {
				switch (newStatus) {
				case UNPRESSED:
					view.setBackgroundColor(white);
					break;
				case PRESSED:
					view.setBackgroundColor(green);
					break;
				case LOCKED:
					view.setBackgroundColor(red);
					break;
				default:
					throw new RuntimeException("Unexpected");
				}
			}
        };
        emulatorView.registerControlListener(CtlListener);
        
        TermKeyListener.kStatusListener AltListener = new TermKeyListener.kStatusListener() {
			private final View view = findViewById(R.id.sep_alt); // preload it
			@Override
			public void onChange(TermKeyListener.kStatusListener.kStatus newStatus) {
				switch (newStatus) {
				case UNPRESSED:
					view.setBackgroundColor(white);
					break;
				case PRESSED:
					view.setBackgroundColor(green);
					break;
				case LOCKED:
					view.setBackgroundColor(red);
					break;
				default:
					throw new RuntimeException("Unexpected");
				}
			}
        };
        emulatorView.registerAltListener(AltListener);
        //////////////////////////
        
        exitcode=(TextView)findViewById(R.id.exitcode);
        imgkill_close=(ImageView)findViewById(R.id.imgkill_close);
        // The icon serves as kill while running and as close afterwards; onClick decides which.
        imgkill_close.setOnClickListener(this);

        // Link to the history
		salvado=(consoleActivity.saveStatus)this.getLastNonConfigurationInstance();
		
		// Waits to the null size of the emulatorView
		globalLayoutDone=false;
		// Runs once: marks the layout as done, applies the pending intent or saved status, opens
		// this page's shell if it is already visible and the activity is not finishing, then
		// removes itself so later layouts don't repeat this.
		emulatorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				globalLayoutDone = true;
				invoqueRestaurar();
				// a page shown before its first layout opens its shell now
				if (getUserVisibleHint() && !getActivity().isFinishing())
					onSMShow();
	            emulatorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
        });
		// Cleared here so the layout listener's invoqueRestaurar does apply the pending work.
		restaurada=false;
		// The view starts without a shell; restaurar initializes it again with the session's shell
		// and font size.
		emulatorView.initialize(null,10);
		
		this.setBarsHiddeners();
		
		// The preference listener is only needed when the layout has both landscape key panels.
		if (canDisplayLandscapeExtraKeys())
			Preferences.addPreferencesChangeListener(this,this);
}    


///////////////////////////////////////////
// Whole keyboard
///////////////////////////////////////////
    
    
    private boolean canDisplayLandscapeExtraKeys()
    {
    	// Both panels exist only in layouts that define them; every keyboard method here returns
    	// early otherwise.
    	return 	findViewById(R.id.left_keys)!=null && findViewById(R.id.right_keys)!=null;
    } 
    
    /**
     * Empties both panels; setLandscapeExtraKeys can then build them again, e.g. with a new key
     * size.
     */
    final void removeLandscapeExtraKeys()
    {
    	if (!canDisplayLandscapeExtraKeys())
    		return ;
    	((LinearLayout)findViewById(R.id.left_keys)).removeAllViews();
    	((LinearLayout)findViewById(R.id.right_keys)).removeAllViews();
    }

    final void setLandscapeExtraKeys()
    {
    	if (!canDisplayLandscapeExtraKeys())
    		return ;

    	// Turning the keys off only skips building them here; onSharedPreferenceChanged removes
    	// keys already shown.
    	if (Preferences.dontShowLandscapeExtraKeys(getBaseContext()))
    		return;
    
    	Context baseContext = getBaseContext();

    	// Each row puts maxRows[i] keys on each side, taken from the two ends of that row's
    	// string; strings are cut to twice the count and padded with 'x' up to the count. E.g.
    	// "qwertyuiop" with 5 gives qwert and yuiop, "asdfghjkl" with 5 gives asdfg and ghjkl, and
    	// "zxcvbnm;" with 4 gives zxcv and bnm;.
    	int maxRows[] 		= new int[]{5,5,5,4};
    	String sorted[] 	= new String[]{"1234567890","qwertyuiop","asdfghjkl","zxcvbnm;" };
    	String mayusc[]  	= new String[]{"!@#$%^&*()","QWERTYUIOP","ASDFGHJKL","ZXCVBNM:" };

    	// One slot past the letter rows holds the bottom row with the modifiers and space.
    	LinearLayout LLL[] 	= new LinearLayout[maxRows.length+1];
    	LinearLayout RLL[] 	= new LinearLayout[maxRows.length+1];
    	LinearLayout LL 	= (LinearLayout)findViewById(R.id.left_keys); 
    	LinearLayout RL	 	= (LinearLayout)findViewById(R.id.right_keys);
    	
    	keyboard = new Keyboard(this.emulatorView);
    	int i;
    	for (i=0;i < maxRows.length;i++)
    	{
    		// Lower and shifted strings are cut and padded the same way, so index k names the same
    		// key in both.
    		sorted[i]=sorted[i].substring(0, Math.min(sorted[i].length(), maxRows[i]*2));
    		mayusc[i]=mayusc[i].substring(0, Math.min(mayusc[i].length(), maxRows[i]*2));;
    		while (sorted[i].length() < maxRows[i])
    			sorted[i]+="x";
    		while (mayusc[i].length() < maxRows[i])
    			mayusc[i]+="x";
			LLL[i]= new LinearLayout(baseContext);
			LLL[i].setOrientation(LinearLayout.HORIZONTAL);
			for (int k=0;k < maxRows[i];k++)
			{
				Keyboard.Key akey = keyboard.instantiateKey(sorted[i].charAt(k),mayusc[i].charAt(k));
				LLL[i].addView(akey);
			}
			LL.addView(LLL[i]);
			RLL[i]= new LinearLayout(baseContext);
			RLL[i].setOrientation(LinearLayout.HORIZONTAL);
			// Right keys start maxRows[i] from the end, so when a string is shorter than twice the
			// count the middle letters repeat on both sides.
			for (int k=mayusc[i].length()-maxRows[i];k < mayusc[i].length() ;k++)
			{
				Keyboard.Key akey = keyboard.instantiateKey(sorted[i].charAt(k),mayusc[i].charAt(k));
				RLL[i].addView(akey);
			}
			RL.addView(RLL[i]);
    	}
		// After the loop i is 4, so index 4 is the bottom row, i-1 the zxcv row and i-2 the asdf
		// row.
		LLL[i]= new LinearLayout(baseContext);
		LLL[i].setOrientation(LinearLayout.HORIZONTAL);
		RLL[i]= new LinearLayout(baseContext);
		LLL[i].setOrientation(LinearLayout.HORIZONTAL);
		LL.addView(LLL[i]);
		RL.addView(RLL[i]);

		// Drops the first right key of the asdf row (the repeated g) and adds Delete after it; Tab
		// goes in front of the left zxcv row and Enter after the right one.
		RLL[i-2].removeViewAt(0);
		LLL[i-1].addView(keyboard.instantiateKeyCodeKey(R.drawable.keyboard_tab_holo,KeyEvent.KEYCODE_TAB),0);

		RLL[i-2].addView(keyboard.instantiateKeyCodeKey(R.drawable.keyboard_delete_holo,KeyEvent.KEYCODE_DEL).setRepetable(true));
		RLL[i-1].addView(keyboard.instantiateKeyCodeKey(R.drawable.keyboard_return_holo,KeyEvent.KEYCODE_ENTER).setRepetable(true));

		// Left bottom row: Shift, Ctl, Alt and a double-width space; the right bottom row mirrors
		// it with space, comma, period and Shift.
		Keyboard.Key akey = keyboard.instantiateKeyCodeKey(R.drawable.keyboard_shift,R.drawable.keyboard_shift_enabled,R.drawable.keyboard_shift_locked,KeyEvent.KEYCODE_SHIFT_LEFT);
		LLL[i+0].addView(akey);
		LLL[i+0].addView(keyboard.instantiateKeyCodeKey("Ctl",KeyEvent.KEYCODE_CTRL_LEFT));
		LLL[i+0].addView(keyboard.instantiateKeyCodeKey("Alt",KeyEvent.KEYCODE_ALT_LEFT));
		akey = keyboard.instantiateKeyCodeKey(R.drawable.keyboard_space_holo,KeyEvent.KEYCODE_SPACE).setRepetable(true);
		akey.setWidthRatio(2);
		LLL[i+0].addView(akey);

		akey = keyboard.instantiateKeyCodeKey(R.drawable.keyboard_space_holo,KeyEvent.KEYCODE_SPACE).setRepetable(true);
		akey.setWidthRatio(2);
		RLL[i+0].addView(akey);
		akey =keyboard.instantiateKey(',','<');
		RLL[i+0].addView(akey);
		akey =keyboard.instantiateKey('.','>');
		RLL[i+0].addView(akey);
		akey =keyboard.instantiateKeyCodeKey(R.drawable.keyboard_shift,R.drawable.keyboard_shift_enabled,R.drawable.keyboard_shift_locked,KeyEvent.KEYCODE_SHIFT_RIGHT);
		RLL[i+0].addView(akey);
		
		// Both symbol rows are inserted at index 0, so the last added, LLL3, ends up on top of the
		// left panel, followed by LLL2 and then the digits.
		LinearLayout LLL2= new LinearLayout(baseContext);
		LLL2.setOrientation(LinearLayout.HORIZONTAL);
		LLL2.addView(keyboard.instantiateKeyCodeKey("Esc",KeyEvent.KEYCODE_ESCAPE).setRepetable(true));
		LLL2.addView(keyboard.instantiateKey('-','_'));
		LLL2.addView(keyboard.instantiateKey('=','+'));
		LLL2.addView(keyboard.instantiateKey('[','{'));
		LLL2.addView(keyboard.instantiateKey(']','}'));
		LL.addView(LLL2, 0);

		LinearLayout LLL3= new LinearLayout(baseContext);
		LLL3.setOrientation(LinearLayout.HORIZONTAL);
		LLL3.addView(keyboard.instantiateKey('`','~'));
		LLL3.addView(keyboard.instantiateKey('\\','|'));
		LLL3.addView(keyboard.instantiateKey('\'','"'));
		LLL3.addView(keyboard.instantiateKey('/','?'));
		LL.addView(LLL3, 0);

		// Likewise on the right, RRR2 (Ins, Home, Up, End, Pup) ends on top of RRR1 (Sup, Left,
		// Down, Right, Pdw), forming a cursor cluster above the digits.
		LinearLayout RRR1= new LinearLayout(baseContext);
		RRR1.setOrientation(LinearLayout.HORIZONTAL);
		RRR1.addView(keyboard.instantiateKeyCodeKey("Sup",KeyEvent.KEYCODE_FORWARD_DEL).setRepetable(true));
		RRR1.addView(keyboard.instantiateKeyCodeKey(R.drawable.keyboard_left,KeyEvent.KEYCODE_DPAD_LEFT).setRepetable(true));
		RRR1.addView(keyboard.instantiateKeyCodeKey(R.drawable.keyboard_down,KeyEvent.KEYCODE_DPAD_DOWN).setRepetable(true));
		RRR1.addView(keyboard.instantiateKeyCodeKey(R.drawable.keyboard_right,KeyEvent.KEYCODE_DPAD_RIGHT).setRepetable(true));
		RRR1.addView(keyboard.instantiateKeyCodeKey("Pdw",KeyEvent.KEYCODE_PAGE_DOWN));
		RL.addView(RRR1, 0);

		LinearLayout RRR2= new LinearLayout(baseContext);
		RRR2.setOrientation(LinearLayout.HORIZONTAL);
		RRR2.addView(keyboard.instantiateKeyCodeKey("Ins",KeyEvent.KEYCODE_INSERT));
		RRR2.addView(keyboard.instantiateKeyCodeKey("Home", KeyEvent.KEYCODE_MOVE_HOME));
		RRR2.addView(keyboard.instantiateKeyCodeKey(R.drawable.keyboard_up,KeyEvent.KEYCODE_DPAD_UP));
		RRR2.addView(keyboard.instantiateKeyCodeKey("End", KeyEvent.KEYCODE_MOVE_END));
		RRR2.addView(keyboard.instantiateKeyCodeKey("Pup",KeyEvent.KEYCODE_PAGE_UP));
		RL.addView(RRR2, 0);
		
		// Load Row keys height
		RRR2.measure(0,0);
		KeyboardRowHeight 	= RRR2.getMeasuredHeight();
		
		DisplayMetrics metrics = new DisplayMetrics();
    	WindowManager wm = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		// Half the screen width: a touch left of it is routed to the left panel and any other to
		// the right. E.g. 1080 px wide gives 540.
		final int partial=metrics.widthPixels>>1;
	
		// Maps a touch to a key by hand: the first pointer is converted to screen coordinates and
		// then to coordinates inside the chosen panel, the row is relY divided by
		// KeyboardRowHeight, and the row's keys are walked summing widths until one covers relX.
		// E.g. relY 130 with 60 px rows gives row 2. Touches outside the panel or past the last
		// key dismiss the floating key preview, and every event is consumed.
		final View.OnTouchListener touchListener = new View.OnTouchListener() {
			private void hideFloating()
			{
				keyboard.dismissFloatingKey();						
			}
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Moves with more than one finger are swallowed so a second finger doesn't drag
				// the pressed key.
				if (event.getPointerCount()>1 && event.getAction() == MotionEvent.ACTION_MOVE)
					return true;
				int dest[]=new int[2];
				v.getLocationOnScreen(dest);
				int eX=dest[0]+(int)event.getX(0);
				int eY=dest[1]+(int)event.getY(0);
				View side;
				if (event.getRawX()<partial) side=LL; else side=RL;
				side.getLocationOnScreen(dest);
				int relX=eX-dest[0];
				int relY=eY-dest[1];
				int width=side.getWidth();
				int height=side.getHeight();

				if (relX<0 || relY<0 || relX>=width || relY >= height) // out of range
				{
					hideFloating();
					return true;
				}
				int row 			= relY/KeyboardRowHeight;
				LinearLayout keyRow	= (LinearLayout)((LinearLayout)side).getChildAt(row);
				int l				= 0;
				for (int i = 0; i < keyRow.getChildCount(); i++) 
				{
					Keyboard.Key k	= (Keyboard.Key) keyRow.getChildAt(i);				
					int w	= k.getWidth();
					// Both bounds are inclusive, so a touch exactly on a shared edge goes to the
					// earlier key.
					if (relX >= l && relX <= l+w)
					{
						keyboard.MiOnTouch(k, event);
						return true;
					}
					l+=w;
				}
				hideFloating();
				return true;
			}
		};
		// The scroll view always gets the event; it is also routed to the keys only when the right
		// panel is shorter than the emulator view, otherwise touches there just scroll.
		View.OnTouchListener scrollListerner = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				v.onTouchEvent(event);
				if (RL.getHeight() < emulatorView.getHeight())
					touchListener.onTouch(v,event);
				return true;
			}
		};
		RL.setOnTouchListener(touchListener);
		LL.setOnTouchListener(touchListener);

		findViewById(R.id.right_scroll).setOnTouchListener(scrollListerner);
		findViewById(R.id.left_scroll).setOnTouchListener(scrollListerner);
    }

    /**
     * Removes the current session from the foreground and shows another: if androidShellPty
     * returns a session id, the page gets a reattach intent for it and restores at once; otherwise
     * the console is closed through the launcher activity.
     */
    final void closeAndOpenNext()
    {
		Intent intent = new Intent(getBaseContext(),launcherActivity.class);

		// Restore state is cleared first so invoqueRestaurar applies the new intent instead of an
		// old saved status.
		salvado=null;
		restaurada=false;
		emulatorView.newDataInstance();
		
		int runningId = androidShellPty.removeFromFGBG(ejecutando);
		if (runningId>=0)
		{
			intent.setAction(ACTION_REATACH+runningId);
			setIntent(intent);
			invoqueRestaurar();
		}
		else {
			// With no session left, marking the page restored keeps a later layout from starting a
			// restore.
			restaurada=true;
			if (((launcherActivityReal)getActivity()).exitConsole())
				;
		}
    }
	
    /**
     * Applies salvado, or the current intent when salvado is null, at most once per clearing of
     * restaurada; the monitor keeps the layout listener and onNewIntent from both doing it.
     */
    final void invoqueRestaurar()
    {
    	synchronized (this) {
			if (restaurada==false)
			{
				restaurar(salvado);
				salvado=null;
				restaurada=true;
			}			
		}
    }
    
    @Override
    public void onSMShow()
    {
		// Opens a fresh shell when the page is shown, only after the first layout and only when
		// androidShellPty has no session it prefers to reattach to; restaurar treats FAKE_ACTION
		// like a shell view.
		if (globalLayoutDone && androidShellPty.getPreferredToReatach()<0 )
    	{
			Intent intent = new Intent();
			intent.setAction(FAKE_ACTION);
			setIntent(intent);
			restaurar(null);
    	}
    }
    /**
     * With a null status it dispatches on the intent action; with a saved status it reinstalls
     * that session. The whole body holds the page's monitor.
     */
    protected void restaurar(Object status) 
	{			
		synchronized (this) {

			// finish sets the intent to null, so a restore that runs after it closes the page
			// again instead of starting anything.
			if (getIntent()==null)
			{
				finish();
				return;
			}
			
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			int max = Math.max(display.getWidth(), display.getHeight());
			// E.g. a 720 by 1280 display gives max 1280 and topMargin 51.
			topMargin = max/25;
			
			emulatorView.setExtraGestures(Preferences.getExtraGestures(this));

			if (status==null)
			{
				int runningId;
				String action=this.getIntent().getAction();
				cmdOut = new Vector();
				// A session without data gets a fresh emulator buffer, otherwise its old buffer is
				// shown again; the pty is resized to this view before the reader starts, and a
				// missing session closes the page.
				if (action.startsWith(ACTION_REATACH))
		    	{
		    		// Reataches a running script
					runningId = Integer.valueOf(action.replace(ACTION_REATACH, ""));
					ejecutando= androidShellPty.setInFG(runningId);
					if (ejecutando==null)
					{
						finish();
						return;
					}

					if (ejecutando.getData()==null)
					{
						this.emulatorView.newDataInstance();
						ejecutando.setData(emulatorView.getData());
					}
					else
						this.emulatorView.setData(ejecutando.getData());
					ejecutando.getShell().setPtyWindowSize(emulatorView.getCols(),emulatorView.getRows());
					emulatorView.initialize(ejecutando.getShell(),ejecutando.getFontSize());
					// Pending end output kept by the session is queued and then cleared, so it is
					// drawn once.
					if (ejecutando.getEndOut()!=null)
					{
			    		synchronized (cmdOut) 
			    		{
							cmdOut.add(ejecutando.getEndOut());
						}
			    		ejecutando.clearEndOut();
					}
					running=true;
					// No reset, so the reattached session keeps its screen contents.
					linkToCtl(false);
		    	}
		    	else
		    		if (action.equals(Intent.ACTION_MAIN))
			    	{
		    			// Reattaches to the preferred session by rewriting the intent and
		    			// recursing; with none, the method returns without touching the bars.
		    			runningId = androidShellPty.getPreferredToReatach();
		    			if (runningId>=0)
		    			{
			    			Intent intent = new Intent();
			    			intent.setAction(ACTION_REATACH + runningId);
							setIntent(intent);				
							this.restaurar(null);
			    		}
		    			return;
			    	}
		    		else
		    		{
		    			configScript script=null;
		    			if (action.startsWith(ACTION_SCRIPT))
		    			{
		    				Integer id = Integer.valueOf(action.replace(ACTION_SCRIPT, ""));
		    				script=configScriptDB.getRecord(getBaseContext(), id);
		    			} else if (action.equals(Intent.ACTION_VIEW) || action.equals(Intent.ACTION_MAIN) || action.equals(FAKE_ACTION) )
		    			{
		    				Uri uri = getIntent().getData();
		    				String scheme = null;
		    				if (uri!=null)
		    					scheme = uri.getScheme();
		    				// A view intent must carry the shell scheme; e.g. a view intent with
		    				// any other scheme, or none, shows a toast and closes the page.
		    				if (!action.equals(Intent.ACTION_MAIN) && ( scheme==null || !scheme.equals(SCHEME_SHELL) ) && !action.equals(FAKE_ACTION))
		    				{
		    					SMFragment.Toast.makeText(this, "Unrecogniced scheme " + scheme, android.widget.Toast.LENGTH_LONG).show();
		    					finish();
		    					return;
		    				}
		    				FilerootAux.initFilerrot(getBaseContext());
		    				String dir=null;
		    				// The directory comes from the URI path; when it is null or empty
		    				// getShellCommand falls back to the base directory.
		    				if (scriptManagerActivity.isInited(getBaseContext()) && getIntent().getData()!=null)
		    					dir =  getIntent().getData().getPath();
		    				
		    				script = new directCommand(getShellCommand(getBaseContext(),dir));
		    				script.setRunAsRoot(FilerootAux.getRootMode());
		    			} else if (action.equals(ACTION_SCRIPTID_RUN))
		    			{
		    				FilerootAux.initFilerrot(getBaseContext());
		    				// Strips the fixed URI prefix written by launch(Context,long) to get
		    				// the numeric id; a deleted script shows a toast and falls back to
		    				// ACTION_MAIN, which reattaches if a session is preferred.
		    				String scriptid=this.getIntent().getDataString().replace("scriptid://scriptid/id/", "");
		    				long id = Long.valueOf(scriptid);
		    				script=configScriptDB.getRecord(getBaseContext(), id);
		    				if (script==null)
		    				{
		    					SMFragment.Toast.makeText(
		    							this
		    							, getString(R.string.scriptconfigdeleted, id)
										, android.widget.Toast.LENGTH_SHORT
										).show();
		    					// Redirect to main
		    					setIntent( new Intent(Intent.ACTION_MAIN));
		    					restaurar(null);
		    					return;
		    				}
		    				
		    				script.setAlias(script.getBaseName());
		    				script.setRunAsRoot(script.getRunAsRoot());
		    				
		    			} else if (action.equals(LAUNCH_SCRIPT) || action.equals(LAUNCH_SCRIPT2))
		    			{
		    				FilerootAux.initFilerrot(getBaseContext());
		    				Uri data = this.getIntent().getData();
		    				String scriptName = data.getPath();
		    				FilerootAux aux = new FilerootAux(scriptName);
		    				// Root mode comes only from the intent extra, and the alias from the
		    				// file's name.
		    				boolean runAsRoot = getIntent().getBooleanExtra(RUN_AS_ROOT_EXTRA, false);
		    				script = new configScript(scriptName);
		    				script.setAlias(aux.getName());
		    				script.setRunAsRoot(runAsRoot);
		    			} else 
		    			{
		    				// parseIntent keeps other actions away from this page, so reaching
		    				// here means the two lists disagree.
		    				throw new RuntimeException("Unexpected action "+action.toString());
		    			}
		    			
		    			// A lookup by id that found no record closes the page with a toast naming
		    			// the action.
		    			if (script==null)
		    			{
		    				SMFragment.Toast.makeText(
		    							this
		    							, getString(R.string.scriptnotexists)+ "("+action+")"
										, android.widget.Toast.LENGTH_LONG
										).show();
		    				finish();
		    				return;
		    			}

		    			// A fresh buffer is created before the script starts so its first output
		    			// lands on an empty screen; the pty starts at the view's current columns
		    			// and rows.
		    			emulatorView.newDataInstance();
		    			ejecutando = androidShellPty.addInFG(
		    					script.runAsync(
		    							getBaseContext()
		    							, emulatorView.getCols()
		    							, emulatorView.getRows()
		    							, new String[]{"SM_LAUNCHER=MANUAL"}
		    							, null)
		    							, emulatorView.getData()
		    							, script.getAlias()
		    							, false
		    							, Preferences.getFontSize(this)
		    							);
		    			// The reset clears whatever the view showed before this new session.
		    			linkToCtl(true);
		    		}

				// Bars and background buttons are refreshed only after a new session or reattach.
				this.setBarValues();
				this.addBGButtons();
			} else 
			{ // Recovers the last state
				// The same cmdOut queue object is reused, so chunks queued before the
				// configuration change are still drawn; a new reader is started because
				// onRetainNonConfigurationInstance stopped the old one.
				consoleActivity.saveStatus saveStatus = (consoleActivity.saveStatus)status;
				running=saveStatus.running;
				cmdOut=saveStatus.cmdOut;
				ejecutando=saveStatus.ejecutando;
				if (ejecutando!=null)
				{
					this.emulatorView.setData(ejecutando.getData());
					ejecutando.getShell().setPtyWindowSize(emulatorView.getCols(),emulatorView.getRows());
					emulatorView.initialize(ejecutando.getShell(),ejecutando.getFontSize());
					thread=new consoleActivity.MyRunThread(this);
					thread.start();	
					
					this.setBarValues();
					
				}
				// The status bar is shown or hidden as the old page had it.
				this.setVisibleStatusBar(!saveStatus.statusBarInvisible);
			}
		}
	}
    
    /**
     * Rebuilds the list of other opened shells from scratch so removed sessions disappear.
     */
    final void addBGButtons()
    {
		LinearLayout openedshells= (LinearLayout)findViewById(R.id.openedshells_list); 
    	openedshells.removeAllViewsInLayout();
		androidShellPty.addBGButtons(openedshells);
    }
   
    /**
     * Requires ejecutando to be set; reads root mode and wakelock state from its shell.
     */
    private void setBarValues()
    {    		    		
		boolean runasroot = ejecutando.getShell().isRunningAsRoot();

		this.setExitCode();
		
		ImageView wakelock = (ImageView) findViewById(R.id.wakelock);		
		ImageView imgrunasroot= (ImageView) findViewById(R.id.imgrunasroot);
		imgrunasroot.setImageResource(runasroot?R.drawable.runasroot:R.drawable.runasroot_disabled);
		// Check if the script acquire the wakelock
		if (ejecutando.getShell().isWakeLocker())
		{
			wakelock.setVisibility(View.VISIBLE);
			wakelock.setImageResource(R.drawable.runwakelock);
		} else	{
			wakelock.setImageResource(R.drawable.runwakelock_disabled);
			// A script without its own wakelock still shows the disabled icon when wakelocks are
			// enabled in preferences.
			if (Preferences.getWakeLockEnabled(this))
				wakelock.setVisibility(View.VISIBLE);
			else 
				wakelock.setVisibility(View.INVISIBLE);
		}	
    }     

  /**
   * While running the label is empty; afterwards it shows the return code in green for 0, red for
   * negative and blue for positive, e.g. exit 1 shows "1" in blue.
   */
  private void setExitCode()
  {
    	if (running==false)
		{
			int code = ejecutando.getShell().getRetCode();
			if (code==0)
				exitcode.setTextColor(Color.GREEN);
			else
				if (code <0)
					exitcode.setTextColor(Color.RED);
				else
					exitcode.setTextColor(Color.BLUE);
			exitcode.setText(""+code);
		}
		else
		{
			exitcode.setText("");
		}
		imgkill_close.setImageResource(running?R.drawable.process_stop:R.drawable.ic_menu_close_clear_cancel);
  }
    
///////////////////////////////////////////
// Background processing
///////////////////////////////////////////
 
  protected void startRunningInUi() 
  {
	  // Posted from the reader via runStaring; running and the label change together under the
	  // queue lock.
	  synchronized (cmdOut)
	  {
		  running=true;
		  this.setExitCode();
	  }
  }

/**
 * Runs on the UI thread. If the emulator does not know its size yet, a helper thread waits 100 ms
 * and posts another update, so chunks stay queued rather than being drawn at an unknown size.
 * Otherwise chunks are appended oldest first until the queue is empty, all under the cmdOut lock
 * so the reader cannot add while it drains.
 */
protected void updateResultsInUi() 
  {    	
	synchronized (cmdOut) {
    	if (emulatorView.getKnownSize()==false)
    	{
    		new Thread() 
    		{
    			@Override
    			public void run() 
    			{
   					try {Thread.sleep(100);} catch (InterruptedException e) {};
   					thread.runUpdate();
    			}
    		}.start();
    		return ;
    	}
    	for (int i=0;;i++)
    	{    	
    		if (cmdOut.size()>0)
	    	{
				byte[] tmpout=(byte[]) cmdOut.elementAt(0);
				emulatorView.append(tmpout, 0, tmpout.length);
				cmdOut.remove(0);
	    	}
	    	else
	    		return;
    	}
	}

  }

/**
 * Posted by the reader once the pty read returns 0 or fails; flips the label to the exit code and
 * the icon to close.
 */
protected void endRunningInUi() 
  {
	synchronized (cmdOut)
	{
		running=false;
		this.setExitCode();
	}
  }

  // Link to the ejecutando
  private void linkToCtl(boolean reset)
  {
  	  thread=new consoleActivity.MyRunThread(this);
	  emulatorView.initialize(ejecutando.getShell(),ejecutando.getFontSize());
	  if (reset)
		  this.emulatorView.reset();	  
	  
	  thread.runStaring();	// Force update bars
	  thread.runUpdate();	// Force udate screen
	  thread.start();
  }  	  
  
///////////////////////////////////////////
// Menu, Context and Dialogs
///////////////////////////////////////////
  
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater infl) 
	{
		// Clearing first keeps items from being added twice when the menu is created again.
		menu.clear();
		infl.inflate(R.menu.menuconsole, menu); 
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		// Every optional item is hidden first and then enabled by state: while running, the
		// keyboard items when the layout has landscape panels; after exit, rerun and share log.
		menu.findItem(R.id.rerun).setVisible(false);
		menu.findItem(R.id.sharelog).setVisible(false);
		menu.findItem(R.id.showkeyboard).setVisible(false);
		menu.findItem(R.id.configkeyboard).setVisible(false);

		if (running)
		{
			if (canDisplayLandscapeExtraKeys()) // Layout has the landscape extra keys
			{
				menu.findItem(R.id.showkeyboard).setVisible(true);
				if (!Preferences.dontShowLandscapeExtraKeys(getBaseContext()))
					menu.findItem(R.id.configkeyboard).setVisible(true);
			}
		}
		else
		{
			menu.findItem(R.id.rerun).setVisible(true);
			menu.findItem(R.id.sharelog).setVisible(true);				
		}
		super.onPrepareOptionsMenu(menu);
	}
	
	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{	   
		switch (item.getItemId()) 
		{		
			case R.id.exit:
				doEnd();
				return true;
			case R.id.help:
				showHelp();
				return true;
			case R.id.showkeyboard:
				// Only flips the preference; onSharedPreferenceChanged then removes or builds the
				// keys.
				Preferences.switchDontShowLandscapeExtraKeys(getBaseContext());
				return true;
			case R.id.configkeyboard:
				// The runnable rebuilds both panels once the new key size has been chosen.
				Preferences.updateConsoleKeySize(getBaseContext(), new Runnable() 
				{ 
					@Override
					public void run() 
					{
						removeLandscapeExtraKeys();
						setLandscapeExtraKeys();
					}
				});
				return true;
			case R.id.rerun:
				// Reruns the same session: the old shell is closed and restarted, and linkToCtl
				// starts a new reader and clears the screen.
				ejecutando.getShell().close();
				ejecutando.getShell().reRun();			
				linkToCtl(true);
				return true;
			case R.id.sharelog:
				share();
				return true;				
			case R.id.swstatus:
				setVisibleStatusBar(statusBar.getVisibility()==View.GONE);
				return true;
			case R.id.console:
				androidShellPty.reatachToScript(getBaseContext(), Preferences.getBaseDir(this));
				return true;
			case R.id.font:
				{					
					// The chosen size is stored in the session, so it survives reattaching, and
					// applied to the view at once.
					FontSizeSelector dialog = new FontSizeSelector(getBaseContext(), ejecutando.getFontSize())
					{
						@Override
						protected void onClick(fontSizeCols cols)
						{
							ejecutando.setFontSize(cols.fontSize);
							emulatorView.setTextSize(ejecutando.getFontSize());
						}
					};
					dialog.setDefaultSize(ejecutando.getFontSize());
					dialog.show();				
				}
				return true;
			case R.id.ofavorites:
				launcherActivityReal.switchTo(getBaseContext(), launcherActivityReal.TypeFragment.FAVORITES, true);
				return true;
			default:
        	    return super.onOptionsItemSelected(item);
		}
	}
    private void showHelp() 
    {
	    String msgHelp;

	    // The help text is HTML with the label of the close action inserted.
	    msgHelp = getString(R.string.help_console, getString(R.string.close));
    	AlertDialog.Builder builder = new AlertDialog.Builder(getBaseContext());
    	builder.setTitle(R.string.help_console_title)
    		.setMessage(Html.fromHtml(msgHelp));
    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int id) 
    		{
    			;
    		}
    	});
    	AlertDialog alert = builder.create();
    	alert.show();
    }

    private void share()
    {
        // The shared text is a "Command:" line with the shell command, a dashed rule, then "Out:"
        // and the whole terminal transcript.
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,ejecutando.getName()+" script output" );

        String command="Command:\n"+ejecutando.getShell().getCommand()+"\n";
        command+="-------------\n";

    	sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,command+"Out:\n"+emulatorView.getTranscriptText()+"\n");
    	startActivity(Intent.createChooser(sharingIntent, "Send mail to..."));
    }

	@Override
	public void finish() 
	{
		// Clearing the intent makes any later restaurar close the page instead of restoring.
		setIntent(null);		
		((launcherActivityReal)getActivity()).exitConsole();
	}
 
    /**
     * While running it asks whether to kill, leave the script in background or cancel; after exit
     * it closes at once.
     */
    private void doEnd()
    {
    	synchronized (cmdOut) 
    	{
    		if (running==true)
    		{  
    			AlertDialog.Builder builder = new AlertDialog.Builder(getBaseContext());
    			builder.setTitle(R.string.script_is_running).setMessage(R.string.watdoyouwhanttodo);
    			builder.setPositiveButton(R.string.kill, new DialogInterface.OnClickListener() 
    			{
    				public void onClick(DialogInterface dialog, int id) 
    				{
    					ejecutando.getShell().kill();	// Se ejecutará el runEnd y terminará la activity
    					// The reader is stopped before the session is dropped, so it cannot post
    					// updates for a screen being replaced.
    					waitUIThread();
    					closeAndOpenNext(); 
    					finish();
    				}
    			});
    			builder.setNeutralButton(R.string.leavebg, new DialogInterface.OnClickListener() 
    			{
    				public void onClick(DialogInterface dialog, int id) 
    				{
    					finish();
    				}
    			});		
    			builder.setNegativeButton(R.string.cancel, null);
    			builder.show();
    		} 
    		else
    		{ 
    			closeAndOpenNext(); 
    			finish();
    		}  	    		
    	}    	
    }

    /**
     * Sets terminar so the reader returns without posting endRunningInUi, interrupts it, and joins
     * until it has died.
     */
    final void waitUIThread()
    {
		if (thread != null)
		{
			thread.terminar=true;
	    	thread.interrupt();
	    	while (thread.isAlive())
				try {
					thread.join();
				} catch (InterruptedException e) {/* nothing */}
		}
    }
    
    /**
     * Stops the reader, then hands the screen data to the session marked background, and clears
     * the restore state so the next intent is applied in full.
     */
    private void putInBG()
    {
        waitUIThread();
		if (ejecutando!=null)
			ejecutando.setInBG(true,(emulatorView.getData()));

		ejecutando=null;
		salvado=null;
		restaurada=false;
    }
    
    @Override
    public boolean onBackPressed()
    {
    	doEnd();
    	return true;
    }
    
    @Override public void onResume()
    {
    	super.onResume();
    	this.addBGButtons();
    	// Registration lasts only while the page is resumed, so updatedScripts calls stop during
    	// pause.
    	androidShellPty.registerAsRuningListener(this);
    }

    @Override public void onPause()
    {
    	super.onPause();
    	androidShellPty.unregisterAsRuningListener(this);
    }		
    
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Preferences.removePreferencesChangeListener(getBaseContext(),this);
	}

    
///////////////////////////////////////////
// static things
///////////////////////////////////////////
    
    private static String getShellCommand(Context context, String dir)
	{
		// Picks the first readable shell among three fixed paths, throwing if none is readable;
		// with no dir it uses the base directory. E.g. with only /system/bin/sh readable the
		// result is -c "cd '<dir>' ; exec /system/bin/sh", where dir is passed through
		// validNameForShell.
		int i = 0;
		String VALID_SHELLS[] = { "/system/bin/bash", "/system/xbin/bash", "/system/bin/sh" };
		
	    for (i = 0; i < VALID_SHELLS.length; i++) 
	    {
			if ((new File(VALID_SHELLS[i]).canRead()))
				break;
		}
	    if (i >= VALID_SHELLS.length)
	    {
	    	throw new RuntimeException("No shell executable detected");
	    }
	             
		if (dir == null || dir.length() <= 0)
			dir = Preferences.getBaseDir(context);
		
		return "-c \"cd '" + 
				FilerootAux.validNameForShell(dir) + "' ; exec " + VALID_SHELLS[i] + "\""; 
	}

	/**
	 * Builds a view intent whose data is "shell:" plus the directory; a null dir becomes empty, so
	 * restaurar uses the base directory.
	 */
	public static void runShell(Context context, String dir) 
	{
		if (dir == null)
			dir = "";
		Intent vi = new Intent(context, launcherActivity.class);
		vi.setAction(Intent.ACTION_VIEW);
		vi.setData(Uri.parse(ACTION_SHELL + dir));
		context.startActivity(vi);
	}
	
	/**
	 * The action carries the script id, e.g. "script:" followed by the id, which restaurar looks
	 * up in configScriptDB.
	 */
	public static Intent getLaunchIntent(Context context, configScript script) 
	{
		Intent vi = new Intent(context, launcherActivity.class);
		vi.setAction(ACTION_SCRIPT+script.getId());
		return vi;
	}
	
	public static void launch(Context context, configScript script)
	{
		context.startActivity(getLaunchIntent(context,script));
	}
	
	public static void launch(Context context, long id)
	{
		Intent vi = new Intent(context, launcherActivity.class);
		Uri data = Uri.parse("scriptid://scriptid/id/"+id);
		vi.setData(data);
		vi.setAction(ACTION_SCRIPTID_RUN);
		// The flags reuse a launcher already on top instead of stacking a new one.
		vi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(vi);
	}
	
	public static void reatach(Context context, int id)
	{
		Intent vi = new Intent(context, launcherActivity.class);
		vi.setAction(ACTION_REATACH+id);
		vi.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(vi);
	}
	
    @Override
    protected void onNewIntent(Intent intent)
    {
    	synchronized (this) 
    	{
    		if (restaurada==false)
    		{
    			// before the first restore there may be no saved session to put in background
    			if (salvado!=null && salvado.ejecutando!=null)
    				salvado.ejecutando.setInBG(salvado.ejecutando.getAutoclose(),salvado.ejecutando.getData());
    			ejecutando=null;
    			salvado=null;
    			restaurada=false;
    			setIntent(intent);
    			super.onNewIntent(intent);
    		} 
    		else {
    			putInBG();
    			this.setIntent(intent);
    			super.onNewIntent(intent);
    			invoqueRestaurar();
    		}    			
		}
    }

	@Override
	public void updatedScripts() 
	{
		// View changes must happen on the UI thread, so the rebuild of the background buttons is
		// posted there.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				addBGButtons();
				
			}
		});
		
	}
	
	// ///////////////////////////////////////////////////////
	//
	// Gestures to show and hide the status bar
	//
	// ///////////////////////////////////////////////////////

	private void setBarsHiddeners() {

		// Only flings matter; the other callbacks return false so ordinary touches keep going to
		// the views.
		statusGestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				boolean consumed = false;
				if (e1 == null || e2 == null)
					return false;

				boolean statusHidden = statusBar.getVisibility() == View.GONE;
				int loc[] = new int[2];
				// With the bar hidden, a downward fling that starts within topMargin of the top
				// layout shows it; with the bar visible, an upward fling that starts above the
				// bottom of the separators hides it.
				if (statusHidden) {
					if (velocityY > 0) {
						findViewById(R.id.LinearLayout01)
								.getLocationOnScreen(loc);
						// E.g. with the layout at y 0 and topMargin 51, a fling starting at raw y
						// 40 shows the bar and one at 60 does not.
						if (e1.getRawY() <= loc[1] + topMargin) {
							setVisibleStatusBar(true);
							consumed = true;
						}
					}
				} else {
					if (velocityY < 0) {
						separators.getLocationOnScreen(loc);
						if (e1.getRawY() <= loc[1] + separators.getHeight()) {
							setVisibleStatusBar(false);
						}
					}
				}
				return consumed;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean consumed = false;
		if (scriptManagerActivity.isInited(getBaseContext())) {
			int loc[] = new int[2];
			boolean statusHidden = statusBar.getVisibility() == View.GONE;
			separators.getLocationOnScreen(loc);

			if (statusHidden
					|| event.getRawY() <= loc[1] + separators.getHeight()) {
				// If both are touched check if is a gesture to show a bar the
				// menu or the status
				if (statusGestureDetector.onTouchEvent(event)) {
					consumed = true;
				}
			}

		}
		return consumed ? true : super.dispatchTouchEvent(event);
	}

	final void setVisibleStatusBar(boolean visible) {
		statusBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible)
			this.addBGButtons();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Pressing the icon while running kills the shell; the reader then ends and endRunningInUi
		// switches the icon to close, so a second press calls closeAndOpenNext.
		case R.id.imgkill_close:
			if (running)
				ejecutando.getShell().kill();	// Se ejecutará el runEnd y aparecerá el dialogo
			else 
				closeAndOpenNext();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected boolean parseIntent(Intent intent)
	{  
		String action = intent.getAction();
	    Uri data = intent.getData();
	    String scheme = null;
	    if (data!=null)
	    	scheme = data.getScheme();
	
		// an intent that names only the activity has no action, and is not the console's
		if (action == null)
			return false;
		if (action.startsWith(ACTION_REATACH))
	    {
	    	// Reataches a running instance
			return true;
	    } else
	    	if (action.startsWith(ACTION_SCRIPT) || action.equals(Intent.ACTION_MAIN))
	    {
	    	// Starts a new script instance
			return true;
	    } else 
	    	if (action.startsWith(Intent.ACTION_VIEW) && SCHEME_SHELL.equals(scheme))
	    {
	    	// Start a new shell
	    	return true;
	    } else
	    	if (action.equals(LAUNCH_SCRIPT) || action.equals(LAUNCH_SCRIPT2))
	    {
	    	// Launch a script file
	    	return true;
	    } else
	    	if (action.equals(ACTION_SCRIPTID_RUN))
	    {
	    	// Launch a configured script by id
	    	return true;
	    }
		    
	    
		return false;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals("con_hidelandkeyboard"))
		{
			if (Preferences.dontShowLandscapeExtraKeys(getBaseContext()))
				removeLandscapeExtraKeys();
			else
				setLandscapeExtraKeys();
		} else
			if (key.equals("consoletextkeysize") || key.equals("con_keysize"))
			{
				// Each key in both panels recomputes its size, then the row height is measured
				// again from the first left row so touch mapping uses the new height.
				LinearLayout[] keyPanels = new LinearLayout[2];

				keyPanels[0] = (LinearLayout)findViewById(R.id.left_keys); 
				keyPanels[1] = (LinearLayout)findViewById(R.id.right_keys);
				
				for (int k = 0; k < keyPanels.length;k++)
					for (int i = 0; i< keyPanels[k].getChildCount();i++)
					{
						for (int j = 0;j< ((LinearLayout)keyPanels[k].getChildAt(i)).getChildCount();j++)
							((Keyboard.Key)((LinearLayout)keyPanels[k].getChildAt(i)).getChildAt(j)).updateSize();
					}
				
				LinearLayout v = (LinearLayout)keyPanels[0].getChildAt(0);
				// hidden keys have no rows; they take the new size when they are built again
				if (v == null)
					return;
				v.measure(0,0);
				KeyboardRowHeight 	= v.getMeasuredHeight();
				
				keyboard.updateFloatingKey();
				
			}
	}

	/**
	 * Snapshot carried across a configuration change; it shares the cmdOut queue and the session
	 * object with the old page rather than copying them.
	 */
	static class saveStatus
	{
			final consoleActivity console;
			boolean running;
			Vector cmdOut;
			androidShellPty.dataEjecutando ejecutando;
			boolean statusBarInvisible;
			boolean wasShown;
			saveStatus(consoleActivity console)
			{
				this.console=console;
				this.running=console.running;
				this.cmdOut=console.cmdOut;
				this.ejecutando=console.ejecutando;
				this.statusBarInvisible=console.statusBar.getVisibility()==View.GONE;
				console.emulatorView.free();
			}
	}

	/**
	 * Reader thread. It first queues any data the session buffered while in background, then reads
	 * the pty in chunks of up to 1024 bytes, copying each into its own array so the reused buffer
	 * cannot change queued data, and posts an update per chunk. A read of 0 or an exception ends
	 * the loop and posts endRunningInUi, unless terminar is set, in which case it returns without
	 * that post so a stopped reader does not mark the session ended.
	 */
	static class MyRunThread extends Thread 
	{
			boolean terminar=false;
			final consoleActivity console;
			public MyRunThread(consoleActivity console)
	  		{
	  			this.console = console;
	  			createRunnerss();
	  		}
	  		void createRunnerss()
	  		{
	  			mStartRunning = new Runnable()  	{ 
	  	    		public void run() { console.startRunningInUi(); }            
	  	    	};
  	    	
	  	    	mUpdateResults = new Runnable() {
	  	    		public void run() { console.updateResultsInUi(); }
	  	    	};
  	    	
	  	    	mEndRunning = new Runnable() { 
	  	    		public void run() { console.endRunningInUi(); }
	  	    	};
	  		}    	  
	  		@Override
	  		public void run() 
		  	{    		
	  				byte[] tmpBuffer= new byte[1024];
	  				byte[] out=null;
	  				// Low priority keeps the reader from competing with the UI thread.
	  				this.setPriority(MIN_PRIORITY);
	  			    int alen=0;	    		
	  			    try
				    {
				    	androidShellPty runningShell = this.console.ejecutando.getShell();					    	

	  				    // The process is in background and have data in buffers, so get them
	  				    out = runningShell.getBufferedData();
	  				    if (out!=null)
	  				    {
	  					    synchronized (this.console.cmdOut) 
	  					    {
								this.console.cmdOut.add(out);
				    		}			    			
	  					    runUpdate();
	  				    }

					    while ((alen=runningShell.read(tmpBuffer))!=0)
					    {
					    	// Checked after each read, so a stop request takes effect at the next
					    	// chunk or at the interrupt.
					    	if (terminar)
					    		return;
					    	out = new byte[alen];
					    	System.arraycopy(tmpBuffer,0,out,0,alen);  
						    synchronized (this.console.cmdOut) 
						    {
								this.console.cmdOut.add(out);
				    		}			    			
						    runUpdate();
					    }
				    } catch (InterruptedException ex) {
				    	ex.printStackTrace();
				    	// Without terminar set, the interrupt or read error is treated as the end
				    	// of the session and falls through to runEnd.
				    	if (terminar)
				    		return;
				    } catch (IOException e) {
				    	e.printStackTrace();
				    	if (terminar)
				    		return;
				    }

				    runEnd();
			}
  
	    	Runnable mStartRunning;
	    	Runnable mUpdateResults;    	
	    	Runnable mEndRunning;

	    	/**
	    	 * running is set under the queue lock before the UI is told, so the flag is already
	    	 * true when the start runnable runs.
	    	 */
	    	final  void runStaring() { 
	    		synchronized (this.console.cmdOut) 
	    		{
	    			this.console.running=true;
	    			this.console.runOnUiThread(mStartRunning);
				}
	    	}

	    	private void runEnd() {
	    		this.console.runOnUiThread(mEndRunning);
	    	}

	    	final void runUpdate() {
	    		this.console.runOnUiThread(mUpdateResults);
	    	}
	  }
}
