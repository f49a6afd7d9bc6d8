/*
 * A file and directory picker fragment that returns the chosen entries to the activity that
 * started it. When its view is built it reads the launch extras, then lets a GET_CONTENT or
 * PICK_DIRECTORY/PICK_DIRECTORIES intent action override them. In single-pick mode a tap or long
 * press validates the entry's type and finishes with the entry's path (and MIME type) set on the
 * incoming intent. In PICK_DIRECTORIES mode taps toggle entries in `multiselectFiles`, and the
 * select button returns them all as a SEND_MULTIPLE stream list. The result is preset to
 * cancelled, so leaving without choosing reports cancellation.
 */
package os.tools.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Vector;

import os.tools.browser.FileBrowserActivityInterface;
import os.tools.browser.Fileroot;
import os.tools.browser.FilerootAux;
import os.tools.browser.FilerootException;
import os.tools.main.SMFragment;
import os.tools.plugins.BaseBrowserInterface;
import os.tools.scriptmanager.R;

final class FileBrowserFragment extends FileBrowserActivityInterface implements View.OnClickListener{

	private boolean filesSelectable; 
	private boolean directoriesSelectable;
	/**
	 * Null in single-pick mode; a vector of selected entries only for PICK_DIRECTORIES. The base
	 * class reads it through `getSelectedFiles`, and `onLongSelected` uses it to choose between
	 * returning at once and toggling.
	 */
	private Vector multiselectFiles;
	final private FileBrowser fileBrowser;
	FileBrowserFragment(FileBrowser fileBrowser) {
		super();
		this.fileBrowser = fileBrowser;
	}
	/**
	 * Start directory for intent-action launches: the path of the intent's data URI, which must
	 * use the "file" scheme or a RuntimeException is thrown, else the preferred base directory.
	 * Trailing slashes are stripped, so "/sdcard//" becomes "/sdcard"; a null path yields null.
	 */
	protected final FilerootAux getPWDFromIntent() {
		FilerootAux ret;
		String path;
		if (this.getIntent().getData() != null) {
			path = this.getIntent().getData().getPath();
			String scheme = this.getIntent().getData().getScheme();
			if (!scheme.equals("file")) {
				throw new RuntimeException("Unexpected scheme " + scheme);
			}
		} else {
			path = Preferences.getBaseDir(this);
		}
		if (path != null)  {
			while (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			ret = new FilerootAux(path);
		} else {
			ret = null;
		}
		return ret;
	}

	@Override
	protected final boolean parseIntent(Intent intent) {
		// Always accepts the intent; the real parsing is done in `onCreateViewSMFragment2`.
		return true;
	}

	@Override
	public final void onCreateViewSMFragment2(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		String selectMsg = getString(R.string.selectdir);
		String dir;
		String title;
		int titlecolor;
		
		// The plain extras are read first; a recognised intent action below overrides the
		// directory, the selectable kinds and sometimes the title.
		dir = this.getIntent().getStringExtra("DIR");
		FilerootAux.initFilerrot(fileBrowser);
		showFiles = this.getIntent().getBooleanExtra("SHOWFILES", true);
		filesSelectable = this.getIntent().getBooleanExtra("FILESSELECTABLE", false);
		directoriesSelectable = this.getIntent().getBooleanExtra("DIRECTORIESSELECTABLE", false);
		title = this.getIntent().getStringExtra("TITLE");
		titlecolor = this.getIntent().getIntExtra("TITLECOLOR", Color.WHITE);
		// Preset so that backing out without a choice reports `RESULT_CANCELED`.
		fileBrowser.setResult(Activity.RESULT_CANCELED);
		
		if(dir == null || dir.length() <= 0) {
			pwd = null;
		} else {
			pwd = new FilerootAux(dir);
		}
		
		String action = this.getIntent().getAction();
		multiselectFiles = null;
		if (action != null) {
			// GET_CONTENT picks exactly one file: directories can only be browsed into.
			if (action.equals("android.intent.action.GET_CONTENT")) {
				showFiles = true;
				filesSelectable = true; 
				directoriesSelectable = false;
				pwd = getPWDFromIntent();
			} else if (action.equals("org.openintents.action.PICK_DIRECTORY")
					|| action.equals("os.devwom.smanager.PICK_DIRECTORY") ){
				pwd = getPWDFromIntent();
				showFiles = true;
				directoriesSelectable = true;
				filesSelectable = false;
				  
				// The title is replaced even when this extra is absent. It then becomes null and
				// falls back below to "Browse files", since `showFiles` is true here.
				title = this.getIntent().getStringExtra("org.openintents.extra.TITLE");
				String tmpSelectMsg = this.getIntent().getStringExtra("org.openintents.extra.BUTTON_TEXT");
				if (tmpSelectMsg != null) {
					selectMsg = tmpSelectMsg;
				}
			} else if (action.equals("org.openintents.action.PICK_DIRECTORIES")) {
				// A non-null vector switches selection handling to toggling in `switchFile` and
				// the select button to `returnFiles`.
				multiselectFiles = new Vector();
				pwd = getPWDFromIntent();
				showFiles = true;
				directoriesSelectable = true;
				filesSelectable = false;

				title = this.getIntent().getStringExtra("org.openintents.extra.TITLE");
				selectMsg = this.getIntent().getStringExtra("org.openintents.extra.BUTTON_TEXT");
				if (selectMsg == null) {
					selectMsg = getBaseContext().getString(R.string.done);
				}
			}
		}

		
		if (title == null) {
			title = "Browse " + (showFiles ? "files" : "directories");
		}
		
		// The base setup runs only after `showFiles` and `pwd` are settled; title color and title
		// are applied after it.
		super.onCreateViewSMFragment2(inflater, container, bundle);  
		setTitleColor(titlecolor);
		setTitle(title);
		
		// The select button appears only when directories may be chosen; its action depends on the
		// mode (see `onClick`).
		if (this.directoriesSelectable) {
			findViewById(R.id.selectthis).setVisibility(View.VISIBLE);
			findViewById(R.id.selectthis).setOnClickListener(this);
			((Button) findViewById(R.id.selectthis)).setText(selectMsg);
			SMFragment.Toast.makeText(this, "Long press to select directory", Toast.LENGTH_LONG).show();
		}			
		
	}

	@Override
	protected final void onSelectedFile(Fileroot fileroot) {
		// A plain tap goes through the same checks and result path as a long press.
		this.onLongSelected(fileroot);
	}

	@Override
	protected final void onLongSelected(final Fileroot fileroot) {
		// Files are rejected unless file selection is on and directories unless directory
		// selection is on; each case gives a toast and leaves the result untouched.
		if (!fileroot.isDirectory() && !this.filesSelectable) {
			SMFragment.Toast.makeText(this, R.string.filesarenotselectable, Toast.LENGTH_SHORT)
					.show();
		} else  if (fileroot.isDirectory() && !this.directoriesSelectable) {
			SMFragment.Toast.makeText(this, R.string.directoriesarenotselectable,
					Toast.LENGTH_SHORT).show();
		} else {
				final Intent intent = this.getIntent();
			if(multiselectFiles == null) {
				// Callback that finishes single-pick mode: null means the entry could not be read.
				// Otherwise exactly one entry is expected, and its encoded path and MIME type are
				// put on the incoming intent, which becomes the OK result.
				externalROModifierIface.onReadableFile onf = new externalROModifierIface.onReadableFile() {
	
					@Override
					public void onReadableFileDone(Vector files) {
						if (files == null) {
							 SMFragment.Toast.makeText(fileBrowser, "No file access, are you root?", Toast.LENGTH_SHORT).show();
						} else {
							if (files.size() != 1) {
								throw new RuntimeException("Unexpected");
							}
							Fileroot file = (Fileroot) files.get(0);
							String mime = file.getMime();
							intent.setDataAndType(Uri
									.parse(file.getEncodedPath()), mime);
							fileBrowser.setResult(Activity.RESULT_OK, intent);
							FileBrowserFragment.this.finish();
						}
					}
				};
				Vector<Fileroot> last = new Vector<Fileroot>();
				last.add(fileroot);
				// Only GET_CONTENT goes through `getReadableFile`; other actions hand the chosen
				// entry straight to the callback.
				if(this.getIntent().getAction() != null && this.getIntent().getAction().equals("android.intent.action.GET_CONTENT") ) {				
					getReadableFile(fileroot, onf);
				} else {
					onf.onReadableFileDone(last);
				}
			} else {
				switchFile(fileroot);
			}
		}

	}

	/**
	 * If the entry is the current directory, it is toggled by whether its path is already listed,
	 * and any listed copies are removed. Otherwise the base class toggles its own selection, every
	 * entry with the same path is removed, and the entry is re-added once if `toggleSelection`
	 * reported it selected. Either way no path is listed twice.
	 */
	private void switchFile(Fileroot fileroot) {
		boolean found = false;
		if (fileroot.getEncodedPath().equals(this.pwd.getEncodedPath())) {
			for (int i = 0; i < multiselectFiles.size(); i++) {
				Fileroot selected = (Fileroot) multiselectFiles.get(i);
				if (selected.getEncodedPath().equals(fileroot.getEncodedPath())) {
					found = true;
					multiselectFiles.remove(i);
					i--;
				}
			}
			if (!found) {
				multiselectFiles.add(fileroot);
			}
		} else {
			found = this.toggleSelection(fileroot);
			for (int i = 0; i < multiselectFiles.size(); i++) {
				Fileroot selected = (Fileroot) multiselectFiles.get(i);
				if (selected.getEncodedPath().equals(fileroot.getEncodedPath())) {
					multiselectFiles.remove(i);
					i--;
				}
			}
			if (found) {
				multiselectFiles.add(fileroot);
			}
		}
		this.invalidateViews();
	}

	@Override
	final protected void OnCurrentSelected(Fileroot fileroot) {
		this.onLongSelected(fileroot);
	}

	@Override
	final protected Vector getSelectedFiles() { 
		return multiselectFiles;
	}

	@Override
	public final void showDialog(Dialog dialog) {
		// This fragment offers no dialogs or nested activity launches; both calls throw.
		throw new RuntimeException("Unimplemented");	
	}
	@Override
	public final void startActivityForResult(Intent intent,
			BaseBrowserInterface.onActivityResultListener listener) {
		throw new RuntimeException("Unimplemented");
	}

	/**
	 * Copies each entry into a new child of `file` named like it, then calls `onR` exactly once.
	 * It passes the new entries in input order, or null on the first network entry (with a toast)
	 * or copy failure. A child that already exists raises a RuntimeException.
	 */
	@Override
	protected final void copyTo(Vector files, FilerootAux file,
			externalROModifierIface.onReadableFile onR) {
		Vector ret = new Vector(); 
		for(int i=0; i<files.size(); i++) {
			Fileroot cp = (Fileroot) files.get(i);
			if (cp.isNetworkFile()) {
				SMFragment.Toast.makeText(this, R.string.unableopennetworkfiles, Toast.LENGTH_LONG).show();
				ret = null;
				break;
			}
			try {
				FilerootAux newFile = file.newChild(cp.getName());
				if (newFile.exists()) {
					throw new RuntimeException("Unexpected");
				}
				cp.copyTo(newFile);
				ret.add(newFile);
			} catch (FilerootException fe) {
				fe.printStackTrace();
				ret = null;
				break;
			}
		}
		onR.onReadableFileDone(ret);
	}
	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.selectthis:
			// In single-pick mode the button picks the current directory through the normal
			// checks; in multi-pick mode it returns the collected list.
			if (this.multiselectFiles == null) {
				onLongSelected(this.pwd); // Direct selection
			} else {
				returnFiles();
			}
			break;
		default:
			throw new RuntimeException("unexpected");
		}
		
	}
	
	private void returnFiles() {
		final int size = multiselectFiles.size();
		// An empty selection finishes as cancelled rather than returning an empty list.
		if (size <= 0) {
			fileBrowser.setResult(Activity.RESULT_CANCELED);
			this.finish();
		} else {
			externalROModifierIface.onReadableFile onR = new externalROModifierIface.onReadableFile() {

				@Override
				public void onReadableFileDone(Vector files) {
					// The callback must receive one readable entry per selected one; their encoded
					// paths become the `EXTRA_STREAM` URI list of an `ACTION_SEND_MULTIPLE`
					// result.
					if (files.size() != size) {
						throw new RuntimeException("Unexpected");
					}
					Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					ArrayList <Uri> list = new ArrayList<Uri>();
					for(int i=0; i<files.size(); i++) {
						Fileroot file = (Fileroot) files.get(i);
						list.add(Uri.parse(file.getEncodedPath()));
					}
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
					fileBrowser.setResult(Activity.RESULT_OK, intent);
					FileBrowserFragment.this.finish();
					
				}
				
			};
			getReadableFiles(multiselectFiles, onR);
		}
	}
	
}
