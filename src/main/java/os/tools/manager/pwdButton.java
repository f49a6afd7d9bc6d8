/*
 * A fixed-width tab button that stands for one directory, loads that directory's entries and hands
 * them to the owning scriptManagerActivity. readDirectory either reuses the children cached in the
 * current readerThread, reads them inline, or starts a new readerThread whose result comes back
 * through updateContent. A file observer on the directory tells the activity about changes, and
 * the needReload flag makes the next read skip the cache. The lastDirs history keeps list scroll
 * positions per directory so they can be restored on return.
 */
package os.tools.manager;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import os.tools.browser.FileBrowserActivityInterface;
import os.tools.browser.Fileroot;
import os.tools.browser.FilerootException;
import os.tools.browser.myFileObserver;
import os.tools.scriptmanager.R;

class pwdButton extends Button implements View.OnClickListener {
	/**
	 * old files visited, to get the file position and file parent from last time
	 */
	private final FileBrowserActivityInterface.viewedDirs lastDirs;
	
	/**
	 * class with listener for the button, also used as parrent activity
	 */
	scriptManagerActivity parentActivity;
	
	/**
	 * Default text color, set in the constructor and put back on each click.
	 */
	int color_text;
	Fileroot dir;
	/**
	 * When true, the next readDirectory reads again even if the same directory already has cached
	 * children; it is cleared as soon as a read starts.
	 */
	private boolean needReload;
	
	
	/**
	 * Holds the last read result (children and exception) and may be shared with a copied button.
	 */
	readerThread readingThread;
	private myFileObserver fileObserverr=null;
	private pwdButton(scriptManagerActivity mainActivity, Fileroot dir, readerThread readingThread, FileBrowserActivityInterface.viewedDirs lastDirs) {
		super(mainActivity.getBaseContext());
		
		parentActivity=mainActivity;
		color_text=getResources().getColor(R.color.button_flat_text); 
		setText(dir.getName());
		this.dir=dir;
		setBackgroundResource(R.drawable.button_tab);
		setTextColor(color_text);
		setLines(1);
		setOnClickListener(this);
		// fixed width of 100dp
		Resources r = getResources();
		// 100dp converted to pixels for this screen, e.g. 200 px at a display density of 2.0.
		int px = (int) TypedValue.applyDimension(
		    TypedValue.COMPLEX_UNIT_DIP, 
		    100, 
		    r.getDisplayMetrics());
		setEllipsize(TextUtils.TruncateAt.END);
		setLayoutParams(new ViewGroup.LayoutParams (px, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.readingThread=readingThread;
		// A fresh history is made when none is handed over, so only copies share a position
		// history.
		if(lastDirs==null)
			this.lastDirs=new FileBrowserActivityInterface.viewedDirs();
		else
			this.lastDirs=lastDirs;
		
		// onEvent passes the changed path straight to the activity, while onMultiEvent posts a
		// notification with a null path to the UI thread.
		fileObserverr=new myFileObserver() {
			public void onEvent(String path) {
				pwdButton.this.parentActivity.notifyUpdatedPwdButton(pwdButton.this, path);
			}
			public void onMultiEvent(){
				pwdButton.this.parentActivity.runOnUiThread(new Runnable(){
					public void run() {
						pwdButton.this.parentActivity.notifyUpdatedPwdButton(pwdButton.this, null);
					}
				});
			}
		};
		
	}
	public pwdButton(scriptManagerActivity mainActivity, Fileroot dir) {
		this(mainActivity, dir, null, null);
	}
	//simple copy object
	public pwdButton(scriptManagerActivity mainActivity, pwdButton p) {
		this(mainActivity, p.dir, p.readingThread, p.lastDirs);
	
		synchronized (p) {
			setEnabled(p.isEnabled());
			// Points the shared reader thread at this copy, so its results, and those of every
			// later thread built from it, go to the copy; the source button also takes the new
			// activity.
			if (readingThread != null) 
				readingThread.updateParent(this);
			setTextColor(p.getCurrentTextColor());
			p.parentActivity = mainActivity;
		}
	}
	
	@Override
	public final void onClick(View v) {
		((pwdButton)v).setTextColor(color_text);
		parentActivity.onSelected((pwdButton)v);
		return;
	}
	
	
	final void updateContent() {
		synchronized (this) {
			parentActivity.onUpdateContent(this);
		}
	}
	protected synchronized void resumeFileWatcher(boolean needReload) {
		this.needReload=needReload;
		fileObserverr.resumeFileWatcher( dir);
	}
	protected synchronized void pauseFileWatcher() {
		fileObserverr.pauseFileWatcher();
	}
	/**
	 * Shared empty listing, shown while loading and used when a read fails.
	 */
	protected static final Fileroot [] NULL_CHILDS=new Fileroot [0];
	
	Fileroot[] getChildren() { return readingThread.children; }
	FilerootException getException() { return readingThread.exception; }
	/**
	 * when file watcher notice any change on this directory, it will make the pwdButton 
	 * update the directory content.
	 */
	public void setNeedReload(){
		needReload=true;
	}
	public void readDirectory() {
		readDirectory(dir, null);
	}

	public void readDirectory(boolean forcedReloading) {
		readDirectory(dir, null,forcedReloading, false);
	}
	public void readDirectory(ListView listFiles, boolean forcedReloading) {
		readDirectory(dir, listFiles, forcedReloading, false);
	}
	public void readDirectory(ListView listFiles) {
		readDirectory(dir, listFiles, false, false);
	}
	void readDirectory(final Fileroot newPwd, final ListView listFiles) {
		readDirectory(newPwd, listFiles, false, false);
	}
	void readDirectory(final Fileroot newPwd, final ListView listFiles, boolean forcedReloading) {
		readDirectory(newPwd, listFiles, forcedReloading, false);
	}
	/**
	 * Locks are taken in the order activity, button, reader thread.
	 */
	void readDirectory(final Fileroot newPwd, final ListView listFiles, boolean forcedReloading, boolean inThreadParent) {
		synchronized (parentActivity) {
			synchronized (this) {
				
				// While an earlier read is still running, no new one starts: the activity gets an
				// empty listing and the loading popup, and the call returns.
				if (readingThread != null) {
					synchronized (readingThread) {
						if (readingThread.hasFinish())
							;
						else {
							setText(this.dir.getName());
							parentActivity.updateDirectoryContent(newPwd,NULL_CHILDS,null);
							parentActivity.ShowLoadingPopUp(true);
							return;
						}
					}
				}

				// Cache hit: same path as compared by toStringMio, no pending reload and children
				// already read, so the activity just shows them again.
				if (!needReload && !forcedReloading &&
						this.dir.toStringMio().equals(newPwd.toStringMio()) && 
							readingThread != null && readingThread.children != null) {
					updateContent();
					return;
				}
				// Saves the scroll position of the directory being left, before dir changes.
				if (listFiles != null)
					lastDirs.addDir(this.dir, listFiles);
				this.dir = newPwd;
				
				// read the files synchronously in the calling thread
				if (inThreadParent) {
					needReload = false;
					setText(this.dir.getName());
					Fileroot childs [] = NULL_CHILDS;
					FilerootException exception = null;
					try {
						childs = parentActivity.getParsedFiles(this.dir);
					} catch (FilerootException e) {
						exception = e;
					}
					// This readerThread is never started; it only carries children and exception
					// and runs onLoadedFiles directly, which sets hasFinish. It inherits the
					// previous thread's parentButton so a copy keeps receiving results.
					readingThread = new readerThread((readingThread != null) ? readingThread.parentButton : this);
					readingThread.children = childs;
					readingThread.exception = exception;
					readingThread.onLoadedFiles.run();
					return;
					
				} else {
					
					parentActivity.ShowLoadingPopUp(true);
					
					readDirectoryBG();
				}
			}
		}
			
		// After the locks are released, waits up to 500 ms; if the reader finishes first it
		// interrupts this wait and the empty listing is skipped, otherwise the activity gets an
		// empty listing while loading goes on.
		synchronized (readingThread) {
			try {
				readingThread.wait(500, Thread.currentThread());
				parentActivity.updateDirectoryContent(newPwd,NULL_CHILDS,null);
			} catch (InterruptedException e) {
				//	stop because dir is obtained
			}
			Thread.yield();
		}
	}
	public synchronized void readDirectoryBG() {
		synchronized (parentActivity) {
			needReload = false;
			// Must be assigned before start(), since the running thread stores its result through
			// parentButton.readingThread.
			readingThread = new readerThread(readingThread!=null?readingThread.parentButton:this);
			fileObserverr.startWatching(dir);
			readingThread.start();
		}
	}
	public void saveFilesPosition(ListView listView) {
		lastDirs.addDir(dir, listView);
	}
	public void restoreFilesPosition(ListView listView) {
		lastDirs.restoreDir(dir, listView);
	}

	interface pwdButtonListener {
		/**
		 * notice the button click in this class, the parent activity can decide what to do with.
		 * @param view
		 */
		public void onSelected(pwdButton view);
		public void ShowLoadingPopUp(boolean show);
		public void onUpdateContent(pwdButton view);
	}
}
