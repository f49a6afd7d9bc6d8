/*
 * Runs a file browser screen that keeps several open directories as a row of pwdButton views. One
 * of them is selected and disabled, and its dir is the current directory used for the listing, the
 * title and every file operation. A tap sends a file to a script dialog, an external viewer or an
 * "open as" choice, based on saved script configuration and MimeType. A long press either offers
 * edit actions or, in a copy, move or link status, picks the destination that is handed to
 * modifyFiles, which runs the operation behind a progress dialog. Across configuration changes the
 * buttons, dialog state, status and selection travel in a smaStatus object and are rebuilt in
 * onCreateViewSMFragment2.
 */
package os.tools.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import os.tools.browser.AutoRW_RO_Manager;
import os.tools.browser.FileBrowserActivityInterface;
import os.tools.browser.Fileroot;
import os.tools.browser.FilerootAux;
import os.tools.browser.FilerootException;
import os.tools.browser.MimeType;
import os.tools.filterscript.allScriptsActivity;
import os.tools.filterscript.configScriptDB;
import os.tools.main.SMFragment;
import os.tools.main.launcherActivityReal;
import os.tools.plugins.BaseBrowserInterface;
import os.tools.plugins.PluginFileroot;
import os.tools.plugins.PluginInterface;
import os.tools.plugins.PluginManager;
import os.tools.plugins.newUriSelectorDialog;
import os.tools.scriptmanager.AuxFragmentActivity;
import os.tools.scriptmanager.R;
import os.tools.utils.Help;
import os.tools.utils.InputDialog;
import os.tools.utils.MountInfo;
import os.tools.utils.SMsg;
import os.tools.utils.SystemTools;
import os.tools.utils.floatingDialog;

public class scriptManagerActivity extends FileBrowserActivityInterface implements DialogInterface.OnDismissListener,pwdButton.pwdButtonListener{
	private final static String LOG_TAG = scriptManagerActivity.class.getName();
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. DLG_PROGRESS and
	 * DLG_PROGRESS_RO_ALERT are also passed to filesModifier through setParent so it can raise
	 * them itself.
	 */
	private final static int DLG_NEW_DIR = 1,DLG_NEW_SCRIPT=2,DLG_NEW_FROMURL=3,DLG_PROGRESS=4,DLG_PLUGIN=5,DLG_PROGRESS_RO_ALERT=6;
	/**
	 * Captures the quoted file name of an attachment header. For example, attachment;
	 * filename="run.sh" yields run.sh; a header with an unquoted name does not match.
	 */
	private final static Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");
	/**
	 * Request codes checked in onActivityResultParent. RQ_ACTIVITY_PLUGIN results go to the single
	 * pending pluginOnActivityResultListener.
	 */
	private static final int RQ_ACTIVITY_PLUGIN = 1,RQ_ACTIVITY_PREFERENCES=3;
	/**
	 * Prefill for the name input dialogs, applied in onPrepareDialog; null means the field is
	 * emptied.
	 */
	private String dialogInputText = null;
	/**
	 * URL kept between createFromURL and the OK action of the DLG_NEW_FROMURL dialog.
	 */
	URL dialogUrlToSave = null; 
	/**
	 * Null while multiselect is off and no copy, move or link is pending; otherwise a Vector of
	 * Fileroot. It is created by setMultiselect(true) or by updateSelected with clear set.
	 */
	Vector selectedFiles = null; 
	View multiselectMenu=null;
	/**
	 * The instance currently on screen. A retained instance has this field redirected to its
	 * successor in onCreateViewSMFragment2, so that late callbacks such as updateContent,
	 * onUpdateContent and showDialog reach the live screen.
	 */
	scriptManagerActivity activeActivity = null;
	
	/**
	 * The disabled button in openedPwdButtons; its dir is the current directory.
	 */
	pwdButton selectedPwdButton = null;
	LinearLayout openedPwdButtons;
	modifyFiles filesModifier=null;
	/**
	 * Menu resource last inflated, or -1 before any. onPrepareOptionsMenu compares against it to
	 * decide whether to swap menus.
	 */
	private int inflatedMenu = -1;
	private InputDialog newFileDir;
	private Dialog dialogPlugin;
	thisStatus status;
	HorizontalScrollView openedpwd_scroll;
	BaseBrowserInterface.onActivityResultListener pluginOnActivityResultListener;

	/**
	 * Characters that validName rejects in new file names; getInvalidChars lists them for the
	 * error toast.
	 */
	private int[] invalidChars = {'\\','/','*','?'};
	loading loadingPopUp;
	/**
	 * Static cache filled on the first getOtherPackageNemonic call and shared by all instances.
	 */
	private static String nemonic = null;
	
	/**
	 * BROWSING is normal navigation; the other three mean a destination directory is being chosen
	 * for selectedFiles.
	 */
	enum thisStatus{
		BROWSING,COPING,MOVING,LINKING
		;
	}

	/**
	 * State snapshot handed from one instance to the next. openedPWD holds the old pwdButton
	 * views, and new buttons are built from them.
	 */
	class smaStatus extends FileBrowserActivityInterface.fbaiStatus{
		scriptManagerActivity commingActivity;
		String inputBoxText = null;URL UrlToSave = null;
		modifyFiles filesModifier;
		Vector openedPWD = null,selectedFiles; 
		thisStatus status = null;
		Dialog dialogPlugin = null;
		BaseBrowserInterface.onActivityResultListener pluginOnActivityResultListener = null;
		public smaStatus(FileBrowserActivityInterface a) {
			// Qualified superclass constructor call: fbaiStatus is an inner class of
			// FileBrowserActivityInterface, so a supplies the enclosing instance.
			a.super();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Fileroot f=null;
        
		String action = intent.getAction();
        if (action!=null && (action.equals(Intent.ACTION_VIEW) || action.equals("os.devwom.smanager.OPEN_URI"))) {
			setIntent(intent);     	
        	if (getIntent().getData()!=null){
        		try {
					f = PluginManager.parseUri(this,getIntent().getData());
				} catch (PluginInterface.MalformedUri e) {
					SMFragment.Toast.makeText(this, "Malformed Uri", android.widget.Toast.LENGTH_SHORT).show();
				}
        	}
        	if (f!=null && (!f.isDirectory())){
        		f = f.getParentFile();
        	}
        	addPwdToList(f==null?new FilerootAux("/"):f);
        	
        }
	}
	
	@Override
	public Object onRetainNonConfigurationInstanceChild() {
		smaStatus st = new smaStatus(this);
		if (newFileDir!=null && newFileDir.isShowing())
			st.inputBoxText = newFileDir.getText();
		st.UrlToSave = dialogUrlToSave;
		st.filesModifier=filesModifier;
		st.openedPWD = new Vector();
		for(int i=0;i<openedPwdButtons.getChildCount();i++){
			st.openedPWD.add((pwdButton)openedPwdButtons.getChildAt(i));
		}
		st.status = status;
		st.dialogPlugin = dialogPlugin;
		st.pluginOnActivityResultListener = pluginOnActivityResultListener;
		loadingPopUp.dismiss();
		st.commingActivity = this;
		st.selectedFiles = selectedFiles;
		return st;
	}
	

	
	
	
	@Override
	public void onCreateViewSMFragment2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Fileroot f = null;
		activeActivity = this;
		FilerootAux.initFilerrot(getBaseContext(),true);
		pwd = new FilerootAux(Preferences.getBaseDir(this));
		dialogInputText = null;
		status = thisStatus.BROWSING;
		loadingPopUp = new loading(getBaseContext());
		super.onCreateViewSMFragment2(inflater, container, savedInstanceState);
		setHasOptionsMenu(true); 
		dialogPlugin = null;
		createMultiselectMenu();
		
		openedPwdButtons = (LinearLayout)findViewById(R.id.openedpwd);
		// Restore path. Every old button is copied in order, and exactly one must be disabled; it
		// becomes the selected button and supplies pwd. An empty list, no disabled button, or two
		// disabled buttons throws.
		if (getLastNonConfigurationInstance()!=null) {
			smaStatus st = (smaStatus)getLastNonConfigurationInstance();
			dialogInputText = st.inputBoxText;
			dialogUrlToSave = st.UrlToSave;
			filesModifier = st.filesModifier;
			status = st.status;
			dialogPlugin = st.dialogPlugin;
			pluginOnActivityResultListener = st.pluginOnActivityResultListener;
			if (st.openedPWD.size()>0){
				selectedPwdButton = null;	
				selectedFiles = st.selectedFiles;
				// From now on the old instance forwards its callbacks to this one.
				st.commingActivity.activeActivity = this;
				for(int i=0;i<st.openedPWD.size();i++){
					pwdButton restored= appendButton((pwdButton)st.openedPWD.get(i));
					if (restored.isEnabled()){
					}else{						
						if (selectedPwdButton!=null)
							throw new RuntimeException("Unexpected");		
						selectedPwdButton = restored;
					}
				}
				if (selectedPwdButton==null)
					throw new RuntimeException("Unexpected");				
				pwd = selectedPwdButton.dir;
			}else{
				throw new RuntimeException("Unexpected");				
			}
		}else{
			// Fresh start. An intent Uri overrides the base directory; a file Uri opens its
			// parent; a malformed Uri keeps the base directory after a toast.
			if (getIntent().getData()!=null){
	        	try {
					f = PluginManager.parseUri(this,getIntent().getData());
				} catch (PluginInterface.MalformedUri e) {
					SMFragment.Toast.makeText(this, "Malformed Uri", android.widget.Toast.LENGTH_SHORT).show();
				}
	        	if (f!=null && (!f.isDirectory())){
	        		f = f.getParentFile();
	        	}
	        	if (f!=null){
	        		pwd = f;
	        	}
			}
			selectedPwdButton = appendButton(pwd);
		}		
		// A restored modifier is kept, so an operation already running carries on; a new one is
		// created only when nothing was retained.
		if (filesModifier==null){
			filesModifier = new modifyFiles();
		}
		
		openedpwd_scroll = ((HorizontalScrollView)findViewById(R.id.openedpwd_scroll));
		
		findViewById(R.id.close_pwd).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				closeCurrentPwd();
			}
		});
		
		// Rebinds the modifier, new or retained, to this instance and its dialog ids.
		filesModifier.setParent(this,DLG_PROGRESS,DLG_PROGRESS_RO_ALERT);
		
		selectedPwdButton.setEnabled(false);
		Error.setText(selectedPwdButton.dir.getRealPath()); 
		// A local directory is read immediately after a short pause. A network directory is read
		// from a Runnable posted to the Files view, so the read runs after the current UI pass
		// instead of inside it.
		if (!selectedPwdButton.dir.isNetworkFile()){
			SystemTools.ICS_Pause(500);
			selectedPwdButton.readDirectory(selectedPwdButton.dir,Files,true,true);
		}else{
			Files.post(new Runnable(){
				@Override
				public void run() {
					SystemTools.ICS_Pause(500);
					selectedPwdButton.readDirectory(Files);
				}});
		}

		// Tapping the error text forces a fresh read of the current directory.
		onErrorClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				readDirectory(true);
			}
		};

		
		
		// Applies the restored or default status. For BROWSING this calls setMultiselect(false),
		// which hides the selection bar and sets selectedFiles to null.
		setStatus(status);

	}
	
	
	@Override
	protected boolean parseIntent(Intent inte) {
		String action = inte.getAction();
        Uri uri = inte.getData();
        String scheme=null;
        if (uri!=null) scheme = uri.getScheme();
        if (Intent.ACTION_VIEW.equals(action)){
        	return scheme==null||scheme.equals("file");
        }else if ("os.devwom.smanager.OPEN_URI".equals(action) && scheme!=null){
        	for(PluginInterface p:PluginManager.getPlugins()){
        		if (scheme.equals(p.getScheme())){
        			return true;
        		}
        	}
        }        
		return false;
	}

	@Override
	public void readFile(Fileroot f) {
		readDirectory(f,true);
	}
	

	/**
	 * Removes the selected button and selects its left neighbour, or the new first button when the
	 * first was closed. For example, with A, B and C open and B selected, B goes and A is
	 * selected; closing A gives index max(0,-1)=0, so B. A single remaining button is never
	 * closed, and its file watcher is paused before removal.
	 */
	final void closeCurrentPwd(){
		synchronized(openedPwdButtons){
			int cc = openedPwdButtons.getChildCount();
			if (cc==1)return;
	
			int i=0;
			for(;i<openedPwdButtons.getChildCount();i++){
				pwdButton v = (pwdButton)openedPwdButtons.getChildAt(i);
				if (v.equals(selectedPwdButton)){
					v.pauseFileWatcher();
					openedPwdButtons.removeView(v);
					break;
				}
			}
			
			// Reaching cc means the selected button was not found in the row.
			if (i>=cc)throw new IndexOutOfBoundsException("unexpected");
			int di=Math.max(0, i-1);
			selectedPwdButton=((pwdButton)openedPwdButtons.getChildAt(di));
			selectedPwdButton.setEnabled(false);
			selectedPwdButton.readDirectory(Files);
		}
	}
		
	
	/**
	 * While isInited is false, a fourth button is refused: with more than two open, the directory
	 * is read into the current button after a toast. Otherwise the old button is re-enabled with
	 * its scroll position saved, and a new button is appended, selected, watched and read.
	 */
	final void addPwdToList(Fileroot f){
		synchronized(openedPwdButtons){
			if (!isInited(getBaseContext()) && openedPwdButtons.getChildCount()>2){
				SMFragment.Toast.makeText(this, R.string.maxopenedtabsinads, android.widget.Toast.LENGTH_LONG).show();
				readDirectory(f);
			}else{		
				selectedPwdButton.setEnabled(true);
				selectedPwdButton.saveFilesPosition(Files);
				selectedPwdButton = appendButton(f);
				selectedPwdButton.setEnabled(false);
				selectedPwdButton.resumeFileWatcher(false);
				// Posted so the scroll runs after layout has sized the new button; its height is
				// used as the horizontal offset.
				openedpwd_scroll.post(new Runnable(){
					@Override
					public void run() {
						openedpwd_scroll.smoothScrollBy(selectedPwdButton.getHeight(), 0);
					}
				});
				selectedPwdButton.readDirectory(Files);
			}
		}
	}
	
	@Override
	public  void ShowLoadingPopUp(boolean b) {
		if (b==false)
			loadingPopUp.dismiss();
		else
			loadingPopUp.showAtLocation(this,Files);
	}
	
	@Override
	public void updateContent(final Fileroot f) {
		if (!equals(activeActivity)){
			activeActivity.updateContent(f);
		}else{
			Runnable r = new Runnable(){
				@Override
				public void run() {
					synchronized(openedPwdButtons){
						if (f.toStringMio().equals(selectedPwdButton.dir.toStringMio())){
							selectedPwdButton.readDirectory(Files,true);
						}else{
							for(int i=0;i<openedPwdButtons.getChildCount();i++){
								if(((pwdButton)openedPwdButtons.getChildAt(i)).dir.toStringMio().equals(f.toStringMio())){
									((pwdButton)openedPwdButtons.getChildAt(i)).readDirectoryBG();
								}
							}
						}
					}
				}};
			
			// runOnUiThread runs at once when called on the UI thread. Posting from a helper
			// thread instead queues the refresh, so it runs after the current UI work rather than
			// inside it.
			if (Looper.getMainLooper().getThread().equals(Thread.currentThread())){
				new Thread(){
					@Override
					public void run() {
						runOnUiThread(r);
					}}.start();	
			}else{
				runOnUiThread(r);
			}
		}
	}
	/**
	 * Both overloads append the button and show the button row only when more than one button
	 * exists.
	 */
	private pwdButton appendButton(Fileroot f) {
		pwdButton but = new pwdButton(this,f);
		openedPwdButtons.addView(but);
		findViewById(R.id.openedpwd_view).setVisibility(openedPwdButtons.getChildCount()>1?View.VISIBLE:View.GONE);
		return but;
	}
	/**
	 * Builds the new button from one that belonged to the previous instance.
	 */
	private pwdButton appendButton(pwdButton st_pwdButton) {
		pwdButton but = new pwdButton(this,st_pwdButton);
		openedPwdButtons.addView(but);
		findViewById(R.id.openedpwd_view).setVisibility(openedPwdButtons.getChildCount()>1?View.VISIBLE:View.GONE);
		return but;
	}
	

	/**
	 * Wires every button of the multiselect bar to one listener that dispatches on the view id.
	 */
	private void createMultiselectMenu(){
		View.OnClickListener l = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.selectall:
					// Starts at adapter item 1, leaving item 0 untouched, and stops at the first
					// entry doSelection refuses, so a selection limit ends the loop after its
					// toast.
					for(int i=1;i<myArrayAdapter.getCount();i++){
						if (!scriptManagerActivity.this.doSelection((Fileroot) myArrayAdapter.getItem(i),true))
							break;			
					}
					invalidateViews();
					break;
				case R.id.delete:
					// Falls through to cancel, which turns multiselect off. The dialog already
					// holds the Vector as a parameter, so nulling the field does not change the
					// list it will delete.
					deleteDialogReal(selectedFiles);
				case R.id.cancel:
					setMultiselect(false);
					break;
				case R.id.share:
					shareFiles(selectedFiles);
					setMultiselect(false);
					break;
				case R.id.copy:
				case R.id.move:
				case R.id.link:
					// The bar is hidden before setAllowLeave(true), because that call is ignored
					// while the bar is visible. The selection is kept for the destination pick.
					View selectMenu = findViewById(R.id.selectmenu);
					selectMenu.setVisibility(View.GONE);
					setAllowLeave(true);
					startSelectActionDirectory(v.getId());
					break;
					
				}
			}
		};
		findViewById(R.id.copy).setOnClickListener(l);
		findViewById(R.id.move).setOnClickListener(l);
		findViewById(R.id.delete).setOnClickListener(l);
		findViewById(R.id.cancel).setOnClickListener(l);
		findViewById(R.id.selectall).setOnClickListener(l);
		findViewById(R.id.share).setOnClickListener(l);
		findViewById(R.id.link).setOnClickListener(l);	
	}

	
	/**
	 * The title is the mount info followed by ": " when that info is non-empty, then a label for
	 * the status. The text colour also follows the status, and the progress bar shows the mount's
	 * used space per thousand.
	 */
	public void updateTitle(){
		Fileroot dir = selectedPwdButton.dir;
		String dest="";
		MountInfo mi=dir.getMountInfo();
		String dest_ = mi.getInfo();
		if (dest_.length()>0)
			dest = dest_+": ";
		setProgressValue(mi.getUsedPerThousand());	
		selectedPwdButton.setText(dir.getName());
		int color;
		switch (status){
			case BROWSING:
				dest+=(getString(R.string.zt_app_name));
				color = Color.WHITE;
				break;
			case COPING:
				dest+=(getString(R.string.copyto));
				color = getResources().getColor(R.color.copyto);
				break;
			case MOVING:
				dest+=(getString(R.string.moveto));
				color = getResources().getColor(R.color.moveto);
				break;				
			case LINKING:
				dest+=(getString(R.string.linkto));
				color = getResources().getColor(R.color.linkto);
				break;
			default: 			
				throw new RuntimeException("Unexpected");
		}
		
		findViewById(R.id.openedpwd_view).setVisibility(openedPwdButtons.getChildCount()>1?View.VISIBLE:View.GONE);
		// ORing in 0xff000000 forces full alpha, so a resource colour stored without alpha still
		// shows opaque.
		setTitleColor(0xff000000 | color);
		setTitle(dest);
		
	}
	
	@Override
	public void finish() {
		if (status==thisStatus.BROWSING){
			super.finish();	
		}else{
			setStatus(thisStatus.BROWSING);
		}
	}
	/**
	 * BROWSING leaves multiselect and hides the "select this" button. The three picking statuses
	 * show that button, and it passes the current directory to OnCurrentSelected, which leads to
	 * continueSelectAction. status is stored before updateTitle, so the title shows the new state.
	 */
	private void setStatus(thisStatus s){
		switch (s){
		case BROWSING: 
			setMultiselect(false);
			findViewById(R.id.selectthis).setVisibility(View.GONE);
			findViewById(R.id.selectthis).setOnClickListener(null);
			break;
		case COPING:
		case MOVING:
		case LINKING:
			View.OnClickListener OnCurrentSelectedListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					OnCurrentSelected(selectedPwdButton.dir);
				}
			};
			findViewById(R.id.selectthis).setVisibility(View.VISIBLE);
			findViewById(R.id.selectthis).setOnClickListener(OnCurrentSelectedListener);
			break;
		default: 			
			throw new RuntimeException("Unexpected");
		}
		status=s;
		updateTitle();	
	}
	
	
	
	@Override
	protected void onLongSelected(Fileroot f) {
		if (status==thisStatus.BROWSING){
			if (selectedFiles==null){
				proposeEditArchive(f);
			}else{
				if (f.isDirectory() && !isSelected(f)){
					readDirectory(f);
				}
			}
		}else{
			continueSelectAction(f);
		}
	}

	/**
	 * Network files are refused. Leaving is blocked while the dialog shows, and onDismiss allows
	 * it again.
	 */
	final void openScriptDialog(Fileroot f){
		if (f.isNetworkFile()){
			SMFragment.Toast.makeText(this, R.string.readremotefilesnotimplemented, android.widget.Toast.LENGTH_LONG).show();			
		}else{
			scriptDialog p = new scriptDialog(this,f.getRealPath());
			p.setOnDismissListener(this);
			setAllowLeave(false);
			p.show();
		}
	}

	/**
	 * These overloads all go through the selected button against the Files list and do nothing
	 * before a button exists; this one reads without forcing.
	 */
	@Override
	protected synchronized void readDirectory(Fileroot f) { 	
		readDirectory(f,false);
	}	
	protected synchronized void readDirectory(boolean force) { 	
		if (selectedPwdButton!=null)selectedPwdButton.readDirectory(selectedPwdButton.dir,Files,force);
	}	
	protected synchronized void readDirectory(Fileroot f,boolean force) { 
		if (selectedPwdButton!=null)selectedPwdButton.readDirectory(f,Files,force);
	}

	@Override
	protected void onSelectedFile(Fileroot f){   
		
		if (selectedFiles!=null){
			onSelectedFileMultiselect(f);
		}else{
			if (f.isDirectory())
				SMsg.e(LOG_TAG,"Error selected file");
			else if (configScriptDB.hasConfiguration(getBaseContext(),f))
				openScriptDialog(f);
			else
				switch (MimeType.getType(f)){
				case T_SCRIPT:
				case T_ELF:						
					openScriptDialog(f);
					break;
				case T_IMAGE:
					launchExternalActivity(f,"image/*");
					break;
				case T_AUDIO:
					launchExternalActivity(f,"audio/*");
					break;
				case T_VIDEO:
					launchExternalActivity(f,"video/*");
					break;
				case T_APK:
					launchActionApk(f);
					break;
				case T_COMPRESS:
					launchExternalApplicationMimeActivity(f);
					break;
				default:
					if (MimeType.hasDefaultApp(getBaseContext(), f)){ 
				
						String mimetype = MimeType.getAndroidMimetype(f);
						if (mimetype!=null){
							launchExternalActivity(f,mimetype);
						}else{
							proposeOpenAsArchive(f);		
						}
					}else{
						proposeOpenAsArchive(f);
					}
				}
		}
	}
	/**
	 * Membership by equals; requires selectedFiles to be non-null.
	 */
	private boolean isSelected(Fileroot f){
		Iterator<Fileroot> it = selectedFiles.iterator();
		while (it.hasNext()){
			Fileroot b=it.next();
			if (b.equals(f)){
				return true;
			}			
		}
		return false;
	}
	/**
	 * True when f contains any selected entry.
	 */
	private boolean hasIncluded(Fileroot f){
		Iterator<Fileroot> it = selectedFiles.iterator();
		while (it.hasNext()){
			Fileroot b=it.next();
			if (f.contains(b))
				return true;
		}
		return false;
	}
	private void onSelectedFileMultiselect(Fileroot f){

		doSelection(f, false);
		invalidateViews();
	}
	
	
	/**
	 * Selecting a directory that contains selected entries first asks for confirmation. On OK
	 * those entries are dropped and selection is retried, which now takes the plain path. force
	 * always adds; otherwise the entry is toggled. Returns false only when testProSelectable
	 * refuses; while the dialog is pending it returns true.
	 */
	final boolean doSelection(final Fileroot f,boolean force){
		if (f.isDirectory() && !isSelected(f) && hasIncluded(f)){
			AlertDialog.Builder ad = new AlertDialog.Builder(getBaseContext());
			ad.setMessage(me.getString(R.string.filesincluded,f.getName()));
			ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which==DialogInterface.BUTTON_POSITIVE){
						// The i-- after each removal re-examines the element that shifted into
						// slot i; for example, removing index 2 moves the old index 3 down to 2.
						for(int i=0;i<selectedFiles.size();i++){
							if (f.contains((Fileroot)selectedFiles.get(i))){
								selectedFiles.remove(i);
								i--;
							}	
						}
						doSelection(f,force);
						invalidateViews();
					}
					
				}
			});
			ad.setNegativeButton(R.string.cancel, null);
			ad.show();
		}else{						
			if (!testProSelectable(f))
				return false;
			if (force){
				forceSelected(f);
				updateSelected(f,true,false);
			}else{
				updateSelected(f, toggleSelection(f), false);	
			}
		}
		return true;
	}

	/**
	 * Only while isInited is false and more than six entries are selected (seven or more) is a new
	 * entry refused, and then only if some selected entry's parent differs from the current
	 * directory. For example, eight entries all in the current directory are allowed.
	 */
	private boolean testProSelectable(Fileroot f) {
		if (!isInited(getBaseContext()) && !isSelected(f) && selectedFiles.size()>6){
			Iterator<Fileroot> i2 = selectedFiles.iterator();
			boolean hasOtherDir=false;			
			while (i2.hasNext()){
				Fileroot b2=i2.next();
				Fileroot b2p = b2.getParentFile();
				if (!b2p.equals(selectedPwdButton.dir)){
					hasOtherDir=true;
					break;
				}
			}			
			if (hasOtherDir){
				SMFragment.Toast.makeText(this,R.string.unablemorethan7, android.widget.Toast.LENGTH_LONG).show();
				return false;
			}				
		}
		return true;
	}


	/**
	 * Removes every entry equal to f, then adds f once when toogle is set, so duplicates never
	 * remain. clear starts a new Vector and throws if one already exists; the edit menu and linkTo
	 * use it to select a single file.
	 */
	final void updateSelected(Fileroot f,boolean toogle,boolean clear){
		if (clear){
			if (selectedFiles!=null)
				throw new RuntimeException("Existe selected archive ");
			selectedFiles = new Vector();
		}
		int i=0;
		for(;i<selectedFiles.size();i++){
			if (((Fileroot)selectedFiles.get(i)).equals(f)){
				selectedFiles.remove(i);
				i--;
			}			
		}
		if (toogle)
			selectedFiles.add(f);
	}
	

	/**
	 * Offers install (neutral, package-archive type), open as an archive (positive) or cancel.
	 */
	private void launchActionApk(final Fileroot arg) {
		AlertDialog.Builder ad = new AlertDialog.Builder(getBaseContext());
		ad.setTitle(R.string.action);
		ad.setMessage(R.string.whatwantdowithapk);
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_NEUTRAL:
					launchExternalActivity(arg,"application/vnd.android.package-archive");
					break;
				case DialogInterface.BUTTON_POSITIVE:
					launchExternalApplicationMimeActivity(arg);
					break;
				}
			}
		};
		ad.setPositiveButton(R.string.open, onClick);
		ad.setNeutralButton(R.string.install, onClick);
		ad.setNegativeButton(R.string.cancel, null);
		ad.show();
		
		
		
	}
	/**
	 * Pairs of file extension and MIME subtype, read two at a time.
	 */
	final void launchExternalApplicationMimeActivity(Fileroot f){
		launchExternalMimeActivity(f, "application/", new String[]{
				"rar","x-rar-compressed",
				"gz","x-compressed",
				"tgz","x-compressed",
				"tar","x-tar",
				"gtar","x-gtar",
				"gzip","x-gzip",
				"bz2","x-bzip2",
				"tbz","x-compressed-tar",
				"tbz2","x-compressed-tar",
				"tb2","x-compressed-tar",
				"apk","zip",
				});
	}
	/**
	 * The lowercased extension is looked up among the even slots, and a match appends the
	 * following subtype. For example, tgz gives application/x-compressed, while zip is not listed
	 * and gives application/zip. i reaches mimes.length only when nothing matched.
	 */
	private void launchExternalMimeActivity(Fileroot f,String mime,String[] mimes){
		String fe = f.getextension().toLowerCase();	
		int i=0;
		for(;i<mimes.length;i+=2){
			if (fe.equals(mimes[i])){
				mime+=mimes[i+1];
				break;
			}	
		}
		if (i>=mimes.length)
			mime+=fe;
		launchExternalActivity(f, mime);
	}
	
	/**
	 * Remembers which resource was inflated so onPrepareOptionsMenu can tell whether to swap.
	 */
	private boolean onCreateOptionsMenu(Menu menu, int menuInt,MenuInflater menuI) {
		inflatedMenu = menuInt;
		menuI.inflate(inflatedMenu, menu);        
        return true;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuI) {
		menu.clear();
		onCreateOptionsMenu(menu,(onlyBrowse?R.menu.menumain_browse:R.menu.menumain), menuI);
	}	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (status==thisStatus.BROWSING){
			if(onlyBrowse){
				if (inflatedMenu!=R.menu.menumain_browse)
					throw new RuntimeException("Unexpected");
			}else{
				if (inflatedMenu!=R.menu.menumain){
					menu.clear();	
					onCreateOptionsMenu(menu,R.menu.menumain, getActivity().getMenuInflater());
				}
			}
		}else{
			if (inflatedMenu==R.menu.menumain){
				menu.clear();	
				onCreateOptionsMenu(menu,R.menu.menumain_selecting, getActivity().getMenuInflater());	
			}
		}
		
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret=true;
        
        switch (item.getItemId()) {
        case R.id.close:
        	finish();
            break;
    	case R.id.help:
    		Help.showHelp(getBaseContext(),Help.ht.BROWSER);
    		 break;            
        case R.id.console:
        	// The console starts in the current directory's real path when it uses the plugin
        	// scheme, and in the base directory otherwise.
        	String dir = selectedPwdButton.dir.getScheme().equals(PluginFileroot.getSchemeStatic())?selectedPwdButton.dir.getRealPath():Preferences.getBaseDir(this);
        	androidShellPty.reatachToScript(getBaseContext(),dir);
            break;
        case R.id.oall:
        	startActivity(new Intent(getBaseContext(),allScriptsActivity.class));
            break;
        case R.id.advanced:
        	(new advancedOptionsDialog(this)).show();
            break;	
            
        case R.id.about:	
        	About.show(getBaseContext());
            break;	   
        	
        	
    	case R.id.home:	
    		newpwd();
    		break;
        case R.id.ofavorites:	
        	launcherActivityReal.switchTo(getBaseContext(), launcherActivityReal.TypeFragment.FAVORITES,true);    		
            break;

        case R.id.nuevo:
        	final String nd = getString(R.string.newdir);
    		final String ns = getString(R.string.newscript);
    		final CharSequence[] opt = new CharSequence[]{nd,ns};
        	
        	DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// The chosen entry is identified by comparing its label with the two strings.
    				if (opt[which].equals(nd)){
    					CreateFileDir(true);
    				}else if(opt[which].equals(ns)){
    					CreateFileDir(false);
    				}else{
    					throw new RuntimeException("Unexpected");
    				}
    			}
    		};
    		floatingDialog ad = new floatingDialog(getBaseContext());
    		ad.setItemsLarge(opt,o);
    		ad.show();
    		
            break;
        case R.id.filter:
        	enableFilter();
            break;
        case R.id.newdir:
        	CreateFileDir(true);
            break;
        case R.id.multiselect:
        	setMultiselect(true);
            break;

        default: 
        	ret = super.onOptionsItemSelected(item);
            break;
        }
        
        return ret;
    }

    /**
     * appendBack opens the chosen Uri as a new button; otherwise it replaces the current listing.
     */
    private void newpwd(){
    	newUriSelectorDialog newUri = new newUriSelectorDialog(this){
			@Override
			public void onUriSelected(Fileroot uri, boolean appendBack) {
				if (appendBack){
					addPwdToList(uri);
				}else{
					readDirectory(uri);
				}
			}};
		newUri.show();
	}
    
    
	/**
	 * Turning multiselect on creates an empty selection, shows the bar, and blocks leaving and
	 * browsing, so long presses are needed to descend. Turning it off sets the selection to null.
	 * The bar's visibility is set before setAllowLeave, because that call checks it.
	 */
	final void setMultiselect(boolean b){
		Vector sel = null;
		View ll = findViewById(R.id.selectmenu);
		int visibility;
		boolean allowBrowse, allowLeave;
		if (b){
			sel = new Vector();
			visibility = View.VISIBLE;
			SMFragment.Toast.makeText(this, R.string.longpresstodescenddir, android.widget.Toast.LENGTH_SHORT).show();
			allowBrowse = false;
			allowLeave = false;	
		}else{
			visibility = View.GONE;
			allowBrowse = true;
			allowLeave = true;
		}
		ll.setVisibility(visibility);
		setAllowLeave(allowLeave);
		setBrowsable(allowBrowse);
		clearSelections();
		selectedFiles=sel;
		invalidateViews();
	}	
	
	
	
	/**
	 * Builds the characters separated by spaces, and substring(1) drops the leading space; the
	 * four entries give "\ / * ?".
	 */
	private String getInvalidChars() {
		String r="";
		for(int i=0;i<invalidChars.length;i++){
			r+=" "+(char)invalidChars[i];
		}
		return r.substring(1);
	}
	private boolean validName(String name){
		for(int i=0;i<invalidChars.length;i++){
			if (name.indexOf(invalidChars[i])>=0)
				return false;		
		}
		return true;
	}
	/**
	 * Returns null after a toast when the name is empty, contains an invalid character, or already
	 * exists in basedir; otherwise returns the new child.
	 */
	private Fileroot testValidDest(Fileroot basedir,String name){
		Fileroot dest = null;
		if (name==null || name.length()<=0){
			SMFragment.Toast.makeText(me, R.string.fillallfields,android.widget.Toast.LENGTH_SHORT).show();
		}else if (!validName(name)){
			SMFragment.Toast.makeText(me,getString(R.string.invalidchars,getInvalidChars()),android.widget.Toast.LENGTH_SHORT).show();
		}else{
			dest = basedir.newChild(name);
			if (dest.exists()){
				SMFragment.Toast.makeText(me, getString(R.string.palreadyexists,name),android.widget.Toast.LENGTH_SHORT).show();
				dest=null;
			}
		}	
		return dest;
	}
	/**
	 * cwd is the validated new child. For a directory it is created, buttons are told of the
	 * change, and the listing moves into it. A script is created through createWithData with a
	 * shell header line. Any exception becomes a toast and false.
	 */
	final boolean finalExecuteCreateFileDir(String name,boolean dir,Fileroot cwd){
		boolean ret;
		try {
			if (dir){
				cwd.mkdir();
				SMFragment.Toast.makeText(me,name+" created",android.widget.Toast.LENGTH_SHORT).show();	
				notifyUpdatedFile(cwd);
				readDirectory(cwd);
				ret = true;
			}else{
				ret = createWithData(name, "#!/system/bin/sh\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
			SMFragment.Toast.makeText(me,getString(dir?R.string.unablecreatedir:R.string.unablecreatefile,name),android.widget.Toast.LENGTH_SHORT).show();
			ret = false;
		}
		return ret;
	}
	/**
	 * When the target needs remounting, an alert is shown and true is returned at once; the
	 * creation happens in the alert callback. SAFE creates directly, while BRICK remounts
	 * read-write, creates, then remounts read-only; other responses do nothing.
	 */
	final boolean executeCreateFileDir(final String name,final boolean dir){
		boolean ret = false;
		final Fileroot fr = testValidDest(selectedPwdButton.dir,name);
		if (fr!=null){
			final AutoRW_RO_Manager manager = new AutoRW_RO_Manager(null, fr,null); 
			if (manager.needsRemounting()){				
				new AutoRW_RO_Manager.Alert(this.getBaseContext()){
					@Override
					protected void onClick(AutoRW_RO_Manager.AlertResponse ok) {
						switch (ok){
						case SAFE:
							finalExecuteCreateFileDir(name,dir,fr);
							break;
						case BRICK:
							manager.mount(true, scriptManagerActivity.this.getActivity());
							finalExecuteCreateFileDir(name,dir,fr);
							manager.mount(false, scriptManagerActivity.this.getActivity());
							break;
						}
					}				
				}.show();
				
				ret = true;
			}else{
				ret = finalExecuteCreateFileDir(name,dir,fr);
			}			
		}
		return ret;
	}	
	/**
	 * Buttons are notified before writing so those showing the parent directory reload. The new
	 * file is then shown and opened as plain text.
	 */
	private boolean createWithData(String name,String data){
		boolean ret=false;	
		Fileroot dest = testValidDest(selectedPwdButton.dir,name);
		if (dest!=null){
			try {
				notifyUpdatedFile(dest);
				dest.createWithText(data);
				readDirectory(selectedPwdButton.dir);
				launchExternalActivity(dest,"text/plain");
				
				ret=true;
			} catch (Exception e) {
				e.printStackTrace();
				SMFragment.Toast.makeText(me,getString(R.string.unablecreatefile,name),android.widget.Toast.LENGTH_SHORT).show();
			}
		}
		return ret;
	}
	/**
	 * The download runs off the UI thread, where the platform refuses network access; its end is
	 * shown back on the UI thread.
	 */
	final boolean downloadAndSave(final URL url,String name){
		// Validation happens on the calling thread, and true only means the download was started;
		// a failure later shows the exception message.
		final Fileroot dest = testValidDest(selectedPwdButton.dir,name);
		if (dest!=null){
			final Context ctx = getBaseContext();
			new Thread(){
				@Override
				public void run() {
					try {
						SystemTools.downloadAndSave(ctx, url,dest);
					} catch (final IOException e) {
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								SMFragment.Toast.makeText(me, e.getMessage(),android.widget.Toast.LENGTH_LONG).show();
							}});
						return;
					}
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							notifyUpdatedFile(dest);
							selectedPwdButton.readDirectory(Files,true);
							launchExternalActivity(dest,"text/plain");
						}});
				}}.start();
			return true;
		}
		return false;
	}
	/**
	 * The file name is asked of the server off the UI thread, where the platform refuses network
	 * access; the name dialog is then shown on the UI thread.
	 */
	final boolean createFromURL(final URL url){
		// Always returns true; the dialog appears later.
		new Thread(){
			@Override
			public void run() {
				URLConnection conn;
				String filename = null;
				try {
					// getHeaderField makes the request. Any IOException is logged and falls back
					// to the name taken from the URL.
					conn = url.openConnection();
					if(conn instanceof HttpURLConnection) {			
						HttpURLConnection httpConn = (HttpURLConnection)conn;
						String disposition = httpConn.getHeaderField("Content-Disposition");
						filename = parseContentDisposition(disposition);
						httpConn.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (filename==null){
					String spec = url.toString();				
					filename = spec.substring(spec.lastIndexOf('/')+1);
				}
				final String name = filename;
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						dialogUrlToSave = url;
						dialogInputText = name;
						showDialog(DLG_NEW_FROMURL);
					}});
			}}.start();
		return true;
	}
	
	private static String parseContentDisposition(String contentDisposition) {
		if (contentDisposition==null)
			return null;
	    try {
	        Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);	
	        if (m.find()) {
	            return m.group(1);
	        }
	    } catch (IllegalStateException ex) {
	        // This function is defined as returning null when it can't parse the header
	    }
	    return null;
	}	

	
	
	
	
	
	
	/**
	 * Clears any prefill so the dialog opens empty.
	 */
	final void CreateFileDir(boolean dir){
		dialogInputText = null;
		showDialog(dir?DLG_NEW_DIR:DLG_NEW_SCRIPT);
	}


	
	/**
	 * Blocks leaving while the list is shown; onDismiss of this class allows it again.
	 */
	private void optionsDialog(int title,CharSequence[] choice,DialogInterface.OnClickListener onClick,boolean showTitle){
		floatingDialog ad = new floatingDialog(getBaseContext());
		if (showTitle)
			ad.setTitle(title);
		ad.setItems(choice, onClick);
		ad.setOnDismissListener(this);
		setAllowLeave(false);
		ad.show();
	}
	
	/**
	 * The plugin's long-press options are appended after the base edit options. A choice past the
	 * base list goes to the plugin with its index shifted; for example, with eight base entries,
	 * which=9 becomes plugin item 1. Base entries are matched by label text.
	 */
	private void proposeEditArchive(final Fileroot f){
		
		final CharSequence[] choicebase = getResources().getTextArray(R.array.editoptions);
		final CharSequence[] choiceMore = f.getPluginInstance().getOnLongPressOptions(getBaseContext(),f);
		final CharSequence[] choice;
		if (choiceMore==null){
			choice = choicebase;
		}else{
			choice = new CharSequence[choicebase.length + choiceMore.length];
			System.arraycopy(choicebase,0,choice,0,choicebase.length);
			System.arraycopy(choiceMore,0,choice,choicebase.length,choiceMore.length);
		}
			DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				if (which>=choicebase.length){
	    					f.getPluginInstance().onSelectedItem(scriptManagerActivity.this, f, which-choicebase.length);
	    				}else{
		    				String o = choice[which].toString();
		    				if (o.equals(getString(R.string.copy))){
		    					// clear=true needs no existing selection; the single file becomes
		    					// the selection for the destination pick.
		    					updateSelected(f,true,true);
		    					startSelectActionDirectory(R.id.copy);
		    				}else if (o.equals(getString(R.string.rename))){
		    					renameDialog(f);
		    				}else if (o.equals(getString(R.string.delete))){
		    					deleteDialog(f);
		    				}else if (o.equals(getString(R.string.move))){
		    					updateSelected(f,true,true);
		    					startSelectActionDirectory(R.id.move);
		    				}else if (o.equals(getString(R.string.openas))){
		    					proposeOpenAsArchive(f);
		    				}else if (o.equals(getString(R.string.multiselect))){
		    					// Multiselect starts empty, then onSelectedFile toggles f in as
		    					// the first entry.
		    					setMultiselect(true);
		    					onSelectedFile(f);
		    				}else if (o.equals(getString(R.string.properties))){
		    					propertiesArchive(f);
		    				}else if (o.equals(getString(R.string.share))){
		    					Vector<Fileroot> v = new Vector<Fileroot>();
		    					v.add(f);
		    					shareFiles(v);
		    				}else{
		    					throw new RuntimeException("Overflow "+which);
		    				}
	    				}
	    			}
	    		};
		optionsDialog(-1, choice, onClick,false);
	}



	public void linkTo(Fileroot f) {
		updateSelected(f,true,true);
		startSelectActionDirectory(R.id.link);
	}
	
	final void shareFiles(Vector allFiles) {
		final int size = allFiles.size(); 
		if (size>0)
			getReadableFiles(allFiles, new externalROModifierIface.onReadableFile(){
	
				@Override
				public void onReadableFileDone(Vector files) {
					if (files.size()!=size)throw new RuntimeException("Unexpected");
		
					Intent shareIntent;
		            String subject;
		    		if (size==1){
		    			Fileroot f_ = (Fileroot)files.get(0);
			    		shareIntent = new Intent(Intent.ACTION_SEND);
			    		subject = me.getString(R.string.zt_mail_file)+": "+f_.getName();
				        String mimetype = MimeType.getAndroidMimetype(f_);
						shareIntent.setType(mimetype==null?"*/*":mimetype);
					    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(f_.getEncodedPath()));
		    		}else{
		    			shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		    			subject = "Multiple files";
		    			
		    			shareIntent.setType("*/*");
		    			
		    			
		    			ArrayList<Uri> uris = new ArrayList<Uri>();
		    			for (Iterator<Fileroot> i = files.iterator(); i.hasNext(); ) {
		    			    Fileroot f_ = i.next();
		    			    uris.add(Uri.parse(f_.getEncodedPath()));
		    			}
		    			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		    			
		    		}
		    		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		    		startActivityCheckRedables(Intent.createChooser(shareIntent, me.getString(R.string.share)));	    			
					
				}});
	}




	/**
	 * Dismissing the dialog triggers onDismiss, which redraws the list.
	 */
	final void propertiesArchive(Fileroot f) {
		propertiesDialog p = new propertiesDialog(getBaseContext(),f);
		p.setOnDismissListener(this);
		
		p.show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		clearIcons();
		invalidateViews();
	}
	@Override
	protected synchronized void setAllowLeave(boolean b) {
		if (b && findViewById(R.id.selectmenu).getVisibility()==View.VISIBLE){
			
		}else{
			super.setAllowLeave(b);
		}
	}


	/**
	 * For a network file the "script executable" option is removed, since openScriptDialog refuses
	 * such files, and the array shrinks by one. Options are matched by label text.
	 */
	protected void proposeOpenAsArchive(final Fileroot f) {
		final CharSequence[] base = getResources().getTextArray(R.array.openasoptions);
		final CharSequence[] choice;
		if (f.isNetworkFile()){
			choice = new CharSequence[base.length - 1];
			for(int i=0,j=0;i<base.length;i++){
				if (!base[i].equals(getString(R.string.scriptexecutable))){
					choice[j++] = base[i];
				}
			}
		}else{
			choice = base;
		}
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String option = choice[which].toString();
				if (option.equals(getString(R.string.scriptexecutable))){
					openScriptDialog(f);
				}else if (option.equals(getString(R.string.text))){
					launchExternalActivity(f,"text/*");
				}else if (option.equals(getString(R.string.audio))){
					launchExternalActivity(f,"audio/*");
				}else if (option.equals(getString(R.string.image))){
					launchExternalActivity(f,"image/*");
				}else if (option.equals(getString(R.string.video))){
					launchExternalActivity(f,"video/*");
				}
			}
		};
		
		optionsDialog(R.string.openas, choice, onClick,true);		
	}



	
	/**
	 * After the status change, browsing is re-enabled so the user can walk to the destination.
	 */
	final void startSelectActionDirectory(int actionCurrent){
		switch (actionCurrent){
		case R.id.copy:
			setStatus(thisStatus.COPING);
			break;
		case R.id.move:
			setStatus(thisStatus.MOVING);
			break;
		case R.id.link:
			setStatus(thisStatus.LINKING);
			break;
		default:
			throw new RuntimeException("Unexpected action="+actionCurrent);
		}
		
		//allow jump to subdirs and parent dirs
		setBrowsable(true);		
	}
	/**
	 * Only a directory is accepted as the destination; a file gets a toast and the pick continues.
	 */
	private void continueSelectAction(Fileroot f) {
		

		switch (status){
		case COPING:
		case MOVING:
		case LINKING:
		
			
			if (!f.isDirectory()){
				SMFragment.Toast.makeText(this,R.string.filesarenotselectable, android.widget.Toast.LENGTH_SHORT).show();
			}else{
				Vector s = selectedFiles;	
				if (selectedFiles==null)
					throw new RuntimeException("Unexpected");
				
				// setStatus(BROWSING) runs setMultiselect(false), which sets selectedFiles to
				// null, so the selection and old status are saved first.
				thisStatus ss = status;
				setStatus(thisStatus.BROWSING);
				setMultiselect(false);
	
				if(ss==thisStatus.COPING){
					filesModifier.setCopy(s, f);
				}else if(ss==thisStatus.MOVING){
					filesModifier.setMove(s, f);				
				}else if(ss==thisStatus.LINKING){
					filesModifier.setLink(s, f);				
				}else{
					throw new RuntimeException("Unexpected");					
				}
				filesModifier.show();	
			}
			break;

		default:
			throw new RuntimeException("Unexpected");
		}
	}





	/**
	 * The new name is placed in the same parent directory; an empty name gives a toast and false.
	 */
	protected void renameDialog(final Fileroot fr) {
		
		InputDialog newinput = new InputDialog(this,R.string.rename,R.string.enternewname,fr.getName()){
			@Override
			protected boolean OnOKAction(String n) {
				boolean r=false;
				if (n==null || n.length()<=0){
					SMFragment.Toast.makeText(me, R.string.fillallfields,android.widget.Toast.LENGTH_SHORT).show();
				}else{
					r = renameFull(fr,fr.getParentFile().newChild(n),true);
				}
				return r;
			}};	
			newinput.show();	
	}
	/**
	 * Sorts the given Vector in place before listing real paths in the message. The checkbox
	 * decides whether saved script configurations are removed too, and OK hands everything to the
	 * modifier with the current directory.
	 */
	protected void deleteDialogReal(final Vector selectedFiles) {
		AlertDialog.Builder m = new AlertDialog.Builder(getBaseContext());
		m.setTitle(R.string.delete);
		String files = new String();
		Collections.sort(selectedFiles);
		for(int i=0;i<selectedFiles.size();i++){
			files+="\n"+((Fileroot)selectedFiles.get(i)).getRealPath();
		}
		
		m.setMessage(getResources().getString(R.string.aresuredelete,files));
		final CheckBox removeFilesConf = new CheckBox(getBaseContext());
		removeFilesConf.setChecked(false);
		removeFilesConf.setText(R.string.removeconfig);
		m.setView(removeFilesConf);
		
		m.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				filesModifier.setDelete(selectedFiles,selectedPwdButton.dir,removeFilesConf.isChecked());
				filesModifier.show();
			}
		});
		m.setNegativeButton(R.string.cancel,null);		
		m.show();
	}
	protected void deleteDialog(Fileroot fr) {
		Vector v = new Vector();
		v.add(fr);
		deleteDialogReal(v);
	}	

	
	/**
	 * After a successful rename, the saved script configuration moves with the entry, using the
	 * directory variant for directories. If the renamed entry was the current directory, the
	 * listing follows it to the new name; otherwise the new parent is reread. FilerootException is
	 * rethrown unchecked.
	 */
	final boolean executeRenameFull(final Fileroot oldn,Fileroot newn,Object nro, Object nrn){
		boolean ret=true;
		
		try {
			if (oldn.renameTo(newn)){
				newn.reload();
		    	SMFragment.Toast.makeText(me, getString(R.string.filerenamedto,nro,nrn),android.widget.Toast.LENGTH_LONG).show();
				if(newn.isDirectory()){
					configScriptDB.renameDirectory(getBaseContext(),oldn.getRealPath(),newn.getRealPath());
				}else{
					configScriptDB.rename(getBaseContext(),oldn.getRealPath(),newn.getRealPath());
				}		    	
				if (oldn.equals(selectedPwdButton.dir)){
					selectedPwdButton.readDirectory(newn,Files);
				}else{
					selectedPwdButton.readDirectory(newn.getParentFile(),Files);
				}
		    }else{
	        	SMFragment.Toast.makeText(me, getString(R.string.couldnotrename,nro),android.widget.Toast.LENGTH_SHORT).show();
	        	ret=false;
		    }
		} catch (FilerootException e) {
			throw new RuntimeException(e);
		}			    
		return ret;
		
	}
	
	/**
	 * rplain picks bare names rather than full paths for the messages. The remount flow matches
	 * executeCreateFileDir, and true is returned immediately when the rename waits on the alert.
	 */
	public boolean renameFull(final Fileroot oldn_,final Fileroot newn_,boolean rplain){
		boolean ret=false;
		
		
		final Object nrn,nro;
		if (rplain){
			nrn = newn_.getName();
			nro = oldn_.getName();
		}else{
			nrn = newn_.getRealPath();
			nro = oldn_.getRealPath();
		}
		if (!validName(newn_.getName())){
			SMFragment.Toast.makeText(me,getString(R.string.invalidchars,getInvalidChars()),android.widget.Toast.LENGTH_SHORT).show();
		}else{
			
			final AutoRW_RO_Manager manager = new AutoRW_RO_Manager(null, oldn_,newn_); 
			if (manager.needsRemounting()){				
				new AutoRW_RO_Manager.Alert(this.getBaseContext()){
					@Override
					protected void onClick(AutoRW_RO_Manager.AlertResponse ok) {
						switch (ok){
						case SAFE:
							executeRenameFull(oldn_,newn_,nro,nrn);
							break;
						case BRICK:
							manager.mount(true, scriptManagerActivity.this.getActivity());
							executeRenameFull(oldn_,newn_,nro,nrn);
							manager.mount(false, scriptManagerActivity.this.getActivity());
							break;
						}
					}				
				}.show();
				
				ret = true;
			}else{
				ret = executeRenameFull(oldn_,newn_,nro,nrn);
			}
			
		}
		
		return ret;
	}

	@Override
	protected void onActivityResultParent(int requestCode, int resultCode,Intent intent) {

		
		String m;
		switch(requestCode){
		case RQ_ACTIVITY_PLUGIN:
			// The listener is cleared before it is called, so it may start another request without
			// tripping the check in startActivityForResult.
			BaseBrowserInterface.onActivityResultListener o = pluginOnActivityResultListener;
			pluginOnActivityResultListener=null;
			o.onActivityResult(resultCode, intent);
			break;
		case RQ_ACTIVITY_PREFERENCES:
			// The root-mode preference is applied again and the listing forcibly reread.
			FilerootAux.setRootMode(Preferences.getBrowseAsRoot(this));
			selectedPwdButton.readDirectory(Files,true);
			break;			
		case InputDialog.RQ_BARCODE:
			if (resultCode==Activity.RESULT_OK){
				m = intent.getStringExtra("SCAN_RESULT");
				// The scanned text fills the open input dialog; then control falls through to the
				// superclass handler.
				newFileDir.setText(m);
			}
				
		default:			
			super.onActivityResultParent(requestCode, resultCode, intent);		
		}
		

	}
	 @Override
	 public boolean onBackPressed() {		
		boolean doSuper=true;
		if (status==thisStatus.BROWSING){
			if(!selectedPwdButton.dir.isRoot()){
				selectedPwdButton.readDirectory(selectedPwdButton.dir.getParentFile(),Files);				
				doSuper=false;				
			}else{
				synchronized(openedPwdButtons){
					if (openedPwdButtons.getChildCount()>1){
						doSuper=false;	
						closeCurrentPwd();
					}
				}
			}
		}else{
			setStatus(thisStatus.BROWSING);	
			doSuper=false;				
		}
		if (doSuper){
			super.onBackPressed();
		}else{
			
			return true;
		}
		return false;
	}		
	@Override
	protected void OnCurrentSelected(Fileroot file) {
		onLongSelected(file);
	}
	

	
	@Override
	public void onDismiss(DialogInterface dialog) {
		setAllowLeave(true);
		invalidateViews();
	}	
	

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id){
		case DLG_NEW_DIR:
		case DLG_NEW_SCRIPT:
		case DLG_NEW_FROMURL:
			newFileDir = (InputDialog)dialog;
			if (dialogInputText!=null){
				newFileDir.setText(dialogInputText);
			}else{
				newFileDir.setText("");
			}
			break;
		case DLG_PROGRESS:
			filesModifier.start();
			break;
		case DLG_PLUGIN:
			if (dialogPlugin==null)
				throw new RuntimeException("Unexpected");

			break;
		default:
			super.onPrepareDialog(id, dialog);
		}
	}	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret;
		switch(id){
		case DLG_NEW_DIR:
			newFileDir = new InputDialog(this,R.string.newdir,R.string.directoryname){
				@Override
				protected boolean OnOKAction(String n) {
					return executeCreateFileDir(n, true);
				}
				};	
			ret = newFileDir;
			break;
		case DLG_NEW_SCRIPT:
			newFileDir = new InputDialog(this,R.string.newscript,R.string.enterscriptorurl,true){
			@Override
			protected boolean OnOKAction(String n) {
				boolean ret=false;
				try {
					URL url = new URL(n);
					ret = createFromURL(url);
				} catch (MalformedURLException e) {
					ret=executeCreateFileDir(n, false);
				}

				return ret;
			}
			};
			newFileDir.setHint(R.string.scriptorurl);
			ret = newFileDir;
			break;
		case DLG_NEW_FROMURL:
			newFileDir = new InputDialog(this,R.string.newscript,R.string.savedownloadedscriptas){
			@Override
			protected boolean OnOKAction(String n) {
				return downloadAndSave(dialogUrlToSave,n);
			}};	
			ret = newFileDir;
			break;
		case DLG_PROGRESS:
			ret = filesModifier.onCreate();
			break;
		case DLG_PROGRESS_RO_ALERT:
			ret = filesModifier.onCreateRoAlert();
			break;		
		case DLG_PLUGIN:
			ret =dialogPlugin;
			break;
		default:
			ret = super.onCreateDialog(id);
			break;
		}
		return ret;
		
	
	}
	
	
	

	
	
	/**
	 * Toggles a trailing "pro" on this package name: a.bpro gives a.b, and a.b gives a.bpro.
	 * Returns null when that package is not installed.
	 */
	public static PackageInfo getOtherPackageProAds(Context ctx){
		String pack = ctx.getPackageName();
		pack = pack.endsWith("pro")?pack.substring(0,pack.length()-3):pack+"pro";
        PackageManager pm = ctx.getPackageManager();
        PackageInfo pi=null;
		try {
			pi = pm.getPackageInfo(pack, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
        return pi;
	}
	
	/**
	 * Chooses "ads" when the package name ends in "pro" and "pro" otherwise, computed once.
	 */
	public static String getOtherPackageNemonic(Context ctx){
		if (nemonic!=null)
			return nemonic;
		
		nemonic = ctx.getPackageName().endsWith("pro")?"ads":"pro";
		return nemonic;
	}	
	
	
	public static boolean isInited(Context ctx){
		return AuxFragmentActivity.isInited(ctx);
	}
	
	/**
	 * Installed means a package context can be created for pkg.
	 */
	public static boolean isInstalled(Context ctx,String pkg){
		try {
			ctx.createPackageContext(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}
	/**
	 * Returns -1 when pkg is not installed.
	 */
	public static int installedVersion(Context ctx,String pkg){
		int ins;
		try {
			ins= ctx.getPackageManager().getPackageInfo(pkg, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			ins = -1;
		}
		return ins;
	}	

	@Override
	protected Vector getSelectedFiles() {
		return selectedFiles;
	}
	@Override
	public void showDialog(Dialog d) {
		if (activeActivity.dialogPlugin!=null){
			activeActivity.removeDialog(DLG_PLUGIN);
		}
		activeActivity.dialogPlugin = d;
		activeActivity.showDialog(DLG_PLUGIN);
		
	}
	
	/**
	 * Marks every button whose directory isParent of f for reload; none are read here.
	 */
	public synchronized void notifyUpdatedFile(Fileroot f){
		for(int i=0;i<openedPwdButtons.getChildCount();i++){
			pwdButton pb = ((pwdButton)openedPwdButtons.getChildAt(i));
			if (pb.dir.isParent(f))
				pb.setNeedReload();
		}
	}
	/**
	 * Runs on the UI thread. For the selected button, the adapter is first asked to update just
	 * toupdate, and a full forced read happens when toupdate is null or the update fails. Any
	 * other button is only marked for reload.
	 */
	public void notifyUpdatedPwdButton(final pwdButton pwdButton,final String toupdate){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				synchronized(openedPwdButtons){
					if (selectedPwdButton.equals(pwdButton)){
						if (toupdate==null || (!myArrayAdapter.updater(pwdButton.dir,toupdate))){						
							pwdButton.readDirectory(Files,true);
						}else{
							invalidateViews();
						}
					}else{
						pwdButton.setNeedReload();
					}
				}
			}});
	}
	@Override
	protected void resumeFileWatcher() {
		for(int i=0;i<openedPwdButtons.getChildCount();i++){
			pwdButton p=(pwdButton)openedPwdButtons.getChildAt(i);
			if (p.equals(selectedPwdButton))
				p.resumeFileWatcher(!filesModifier.isModifing());
			else
				p.resumeFileWatcher(true);
		}
	}
	@Override
	protected void pauseFileWatcher() {
		for(int i=0;i<openedPwdButtons.getChildCount();i++)
			((pwdButton)openedPwdButtons.getChildAt(i)).pauseFileWatcher();
	
	}


	@Override
	public void onSelected(pwdButton pwdButton) {
		synchronized(openedPwdButtons){
			selectedPwdButton.saveFilesPosition(Files);
			selectedPwdButton.setEnabled(true);
			ShowLoadingPopUp(false);
			selectedPwdButton = pwdButton;	
			selectedPwdButton.setEnabled(false);
			selectedPwdButton.readDirectory();
		}
	}


	@Override
	public void onUpdateContent(pwdButton pwdButton) {
		if (!equals(activeActivity)){
			activeActivity.onUpdateContent(pwdButton);
		}else{
			synchronized(openedPwdButtons){
				if (pwdButton.dir.toStringMio().equals(selectedPwdButton.dir.toStringMio())){
					ShowLoadingPopUp(false);
					updateDirectoryContent(pwdButton.dir, pwdButton.getChildren(),pwdButton.getException());
					pwdButton.restoreFilesPosition(Files);
					updateTitle();
				}else{
					for(int i=0;i<openedPwdButtons.getChildCount();i++){
						if(((pwdButton)openedPwdButtons.getChildAt(i)).dir.toStringMio().equals(pwdButton.dir.toStringMio())){
							((pwdButton)openedPwdButtons.getChildAt(i)).setTextColor(Color.GREEN);
						}
					}
				}
			}
		}
	}
	@Override
	public void startActivityForResult(Intent intent,	BaseBrowserInterface.onActivityResultListener pluginOnActivityResultListener) {
		if (this.pluginOnActivityResultListener!=null)
			throw new RuntimeException("Unexpected");
		this.pluginOnActivityResultListener = pluginOnActivityResultListener;
		startActivityForResult(intent,RQ_ACTIVITY_PLUGIN);
	}
	@Override
	protected void copyTo(Vector selectedFiles,FilerootAux destination,externalROModifierIface.onReadableFile done){
		filesModifier.setCopyRestore(selectedFiles, destination,done);
		filesModifier.show();	
	}

}
