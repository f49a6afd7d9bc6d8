/*
 * Hosts the script manager, favorites and console pages in an InfiniteViewPager and chooses the
 * page to show for each incoming intent. ACTION_MAIN picks the page named by the favorites
 * preference, and the SWITCH action picks the page named in its extras. Any other intent is
 * offered to each page fragment through parseIntent. The activity remembers the page the console
 * was opened from, so exitConsole either returns there or finishes. After the process is
 * recreated, forceToShow holds the default page, suspends page bookkeeping, and is applied in
 * onPostCreate.
 */
package os.tools.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.KeyEvent;
import android.view.Window;

import os.tools.browser.AutoRW_RO_Manager;
import os.tools.console.consoleActivity;
import os.tools.filterscript.favoritesActivity;
import os.tools.manager.Preferences;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.AuxFragmentActivity;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;


public class launcherActivityReal extends AuxFragmentActivity {

	/**
	 * Ordinals double as pager positions, so the order of the constants fixes the order of the
	 * pages.
	 */
	public enum TypeFragment {
		SCRIPT_MANAGER, FAVORITES, CONSOLE;
	}

	//========================================================= Static constants
	private final static String SWITCH = launcherActivityReal.class.getPackage().getName()+".SWITCH"; // action to switch the shown page
	
	private static final String LOG_TAG = launcherActivityReal.class.getName();
	
	private FragmentPagerAdapter adapter;
	
    private InfiniteViewPager viewPager;
    
    /**
     * A null or CONSOLE value makes exitConsole finish the activity; SCRIPT_MANAGER or FAVORITES
     * make it switch back to that page.
     */
    private TypeFragment consoleLaunchedFrom=null;
    
    /**
     * -1 when unset; otherwise setLaunchedConsoleFrom and notifyShowingFragment do nothing until
     * onPostCreate applies the page and resets this field.
     */
    int forceToShow = -1; 

    @Override
    protected void onCreate(Bundle state) {
    	// A subclass that finished before the pages could be built only passes the creation on.
    	if (isFinishing()) {
    		super.onCreate(state);
    		return;
    	}
    	init(this);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (state != null) {
        	// A saved state with no retained instance means the process was recreated.
        	if (this.getLastNonConfigurationInstance() == null){
        		// process was killed
	        	forceToShow = Preferences.getViewFavorites(this) ? TypeFragment.FAVORITES.ordinal() : TypeFragment.SCRIPT_MANAGER.ordinal();                
	        	// Replacing the intent sends the page choice below down the ACTION_MAIN branch
	        	// instead of replaying the intent that first opened the activity.
	        	setIntent(new Intent(Intent.ACTION_MAIN)); // start from scratch
        	}
            
        }
        // check if previous rw ro was not correctly restored, (app was killed on while on rw state)
        AutoRW_RO_Manager.checkUncompleteRemount(this);
        // An activity launched from recents gets a fresh ACTION_MAIN intent, so an old SWITCH or
        // page intent is not handled again.
        if ( (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
        	this.setIntent(new Intent(Intent.ACTION_MAIN));
        }
        super.onCreate(state);
        setContentView(R.layout.launcheractivity);
        // The adapter must be set on the pager before the page lookups below, which go through
        // both.
        adapter = new TabPagerAdapter(this, this.getSupportFragmentManager());
        viewPager = (InfiniteViewPager)findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
    	
        viewPager.setOnPageChangeListener(new PageChangeListener(this));

        Intent intent = getIntent();
        int itemToShow = -1;
        boolean smoothScroll = true;
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
        	itemToShow = Preferences.getViewFavorites(this) ? TypeFragment.FAVORITES.ordinal() :
        			TypeFragment.SCRIPT_MANAGER.ordinal();
        	
        }else if (SWITCH.equals(intent.getAction())) {
        	String clazz = intent.getStringExtra("clazz");
        	// Class names are compared in Class.toString form, the form switchTo writes into the
        	// extra; an unknown name falls back to the script manager.
        	if (clazz.equals(favoritesActivity.class.toString())) {
        		itemToShow = TypeFragment.FAVORITES.ordinal();
        	}else if(clazz.equals(consoleActivity.class.toString())) {
        		itemToShow = TypeFragment.CONSOLE.ordinal();
        	}else {
        		itemToShow = TypeFragment.SCRIPT_MANAGER.ordinal();
        	}
        	smoothScroll = intent.getBooleanExtra("smoothScroll", true);
        } else {
	        // Each page decides whether it handles the intent. At most one may claim it and a
	        // second claim throws; if none claims it, itemToShow stays -1.
	        for (int i = 0 ; i < TypeFragment.values().length; i++) {
	        	SMFragment smf = (SMFragment)adapter.instantiateItem(viewPager,i);
	        	if (smf.parseIntent(intent)) {
	        		if (itemToShow != -1)
						throw new RuntimeException("unexpected "+itemToShow+" "+intent);
	        		itemToShow = i;
	        	}
	        }
		}
        
		// -1 and any other out-of-range index fall back to the script manager.
		if (itemToShow <0 || itemToShow >= TypeFragment.values().length) itemToShow = TypeFragment.SCRIPT_MANAGER.ordinal();
		// CONSOLE is preset because setLaunchedConsoleFrom leaves the value untouched for the
		// console page and while forceToShow is set. Opened straight on the console, exitConsole
		// therefore finishes the activity.
		this.consoleLaunchedFrom = TypeFragment.CONSOLE;
		this.setLaunchedConsoleFrom(itemToShow);
		// The pager starts at position 0, so selecting the script manager is no page change and
		// brings no page-selected callback; the pages are notified directly instead.
		if (itemToShow == TypeFragment.SCRIPT_MANAGER.ordinal()) {
			notifyShowingFragment(TypeFragment.SCRIPT_MANAGER.ordinal());
		}

		viewPager.setCurrentItem(itemToShow, smoothScroll);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	int position = viewPager.getCurrentItem();
    	super.onPostCreate(savedInstanceState);
    	// forceToShow is cleared before the move, so the page-selected callback of this
    	// setCurrentItem is no longer suppressed and it records the page and notifies the
    	// fragments.
    	if (forceToShow != -1) {
    		int page = forceToShow;
    		forceToShow = -1;
    		viewPager.setCurrentItem(page,false);
    	}
	}

	/**
     * update last page is which started from
     * @param itemToShow page index
     */
	final void setLaunchedConsoleFrom(int itemToShow) {
		// Position 2 (the console) keeps the previous value, so the last other page is remembered.
		// Example: favorites (1) followed by a swipe to the console leaves FAVORITES, and
		// exitConsole returns to favorites.
		if (forceToShow == -1) { 
			switch(itemToShow) {
			case 0: consoleLaunchedFrom = TypeFragment.SCRIPT_MANAGER; break;
			case 1: consoleLaunchedFrom = TypeFragment.FAVORITES; break;
			case 2: break;
			default: break;
			}
		}
	}

    @Override
    protected void onNewIntent(Intent intent) {
    	// Intents replayed from recents are ignored, and ACTION_MAIN below also leaves the current
    	// page as it is.
    	if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
    		return;
       	}

        int itemToShow = -1;
        boolean smoothScroll = true;
        if  (SWITCH.equals(intent.getAction())) {
        	String clazz = intent.getStringExtra("clazz");
        	if (clazz.equals(favoritesActivity.class.toString())) {
        		itemToShow = TypeFragment.FAVORITES.ordinal();
        	}else if(clazz.equals(consoleActivity.class.toString())) {
        		itemToShow = TypeFragment.CONSOLE.ordinal();
        	}else {
        		itemToShow = TypeFragment.SCRIPT_MANAGER.ordinal();
        	}
        	smoothScroll = intent.getBooleanExtra("smoothScroll", true);
        } else if (Intent.ACTION_MAIN.equals(intent.getAction())) {
        	return;
        } else {
	        // The same claim rule applies as in onCreate; the claiming fragment also receives the
	        // intent through its onNewIntent.
	        for (int i = 0 ; i < TypeFragment.values().length; i++) {
	        	SMFragment smf = (SMFragment)adapter.instantiateItem(viewPager,i);
	        	if (smf.parseIntent(intent)) {
	        		if (itemToShow != -1)
						throw new RuntimeException("unexpected "+itemToShow+" "+intent);
	        		itemToShow = i;
					smf.onNewIntent(intent);
	        	}
	        }
        }
        
    	if (itemToShow <0 || itemToShow >= TypeFragment.values().length) {
    		itemToShow = TypeFragment.SCRIPT_MANAGER.ordinal();
    	}
       	setLaunchedConsoleFrom(itemToShow);
       	// The pager moves only when the page differs.
       	if (viewPager.getCurrentItem() != itemToShow)
       		viewPager.setCurrentItem(itemToShow, smoothScroll);
    }

	public void updateScriptManagerContent() {
		// The cast requires the script manager position to hold a scriptManagerActivity, which is
		// what the adapter creates there.
		scriptManagerActivity smf = ( scriptManagerActivity)adapter.instantiateItem(viewPager,TypeFragment.SCRIPT_MANAGER.ordinal());
		smf.readDirectory();
	}

    /**
     * Builds an intent with the SWITCH action, the page as a class string and the smoothScroll
     * flag, which are the extras the SWITCH branches of onCreate and onNewIntent read.
     */
    public static void switchTo(Context context, TypeFragment show, boolean smoothScroll) {
    	String clazz=null;
    	switch(show) {
    	case SCRIPT_MANAGER: clazz = scriptManagerActivity.class.toString(); break;
    	case FAVORITES: clazz = favoritesActivity.class.toString(); break;
    	case CONSOLE: clazz = consoleActivity.class.toString(); break;
    	default: throw new RuntimeException("Unexpected");
    	}
        Intent intent = new Intent(context, launcherActivity.class);
        intent.setAction(SWITCH);
        intent.putExtra("clazz", clazz);
        intent.putExtra("smoothScroll", smoothScroll);
        context.startActivity(intent);
    }
    
	@Override
	protected SMFragment getActiveFragment() {
		return viewPager.getCurrentSMFragment();
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    if (event.getKeyCode() ==   KeyEvent.KEYCODE_BACK) {
	        // Never pass Back key event to the ScriptFragment
	        return super.dispatchKeyEvent(event);
	    } else {

	        // Every key other than Back goes only to the current page fragment, and its answer
	        // becomes the activity's answer.
	        return viewPager.getCurrentSMFragment().dispatchKeyEvent(event);
	    }
	}

	@Override
	protected Fragment getFragmentInstance() {
		return null;
	}

	@Override
	protected boolean isMultiFragments() {
		return true;
	}

	/**
	 * Exit console activity on several cases, or swith to precedent activity
	 * @return true if the application will have to exit. it's false if it has to change to precedent activity
	 */
	public synchronized boolean exitConsole(){
		boolean exitConsole = false; 
		boolean returnToLauncherActivity = false;
		// Example: a console opened from favorites gives FAVORITES, so the activity switches back
		// to favorites without animation and returns false. A null or CONSOLE value finishes the
		// activity and returns true.
		if (consoleLaunchedFrom != null) {
			switch(this.consoleLaunchedFrom) {
			case SCRIPT_MANAGER:
			case FAVORITES:
				returnToLauncherActivity = true;
				break;
			case CONSOLE:
					exitConsole = true;
					break;
			default: break;
			}
		}else {
			exitConsole = true;
		}
		if (returnToLauncherActivity)
			switchTo(this, this.consoleLaunchedFrom, false);
		else if ( exitConsole  )
			finish();
		else
			throw new RuntimeException("Unexpected");
		return exitConsole;
	}
	
	/**
	 * Notify the other pages that they are hidden and the given page that it is shown
	 * @param pos index of the shown page
	 */
	final void notifyShowingFragment(int pos) {
		// Skipped while forceToShow is pending, since the page change in onPostCreate brings a
		// later notification. Every page other than pos is told it is hidden before pos is told it
		// is shown.
		if (forceToShow==-1){
			for (int i = 0 ; i < TypeFragment.values().length; i++) {
				if (i != pos) {
		        	SMFragment smf = (SMFragment)adapter.instantiateItem(viewPager,i);
		        	smf.onSMHide();
	        	}
			}
			((SMFragment)adapter.instantiateItem(viewPager,pos)).onSMShow();
		}
	}
}
