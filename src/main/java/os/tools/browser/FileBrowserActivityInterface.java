package os.tools.browser;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import os.tools.manager.Preferences;
import os.tools.manager.externalROModifierIface;
import os.tools.plugins.BaseBrowserInterface;
import os.tools.scriptmanager.R;
import os.tools.utils.InputDialog;

/**
 * Base of the browsing screens: the file list with its ".." entry, the status line that shows the
 * path or the listing error, and the hooks a subclass answers (tap, long press, current dir).
 */
public abstract class FileBrowserActivityInterface extends externalROModifierIface implements BaseBrowserInterface {

	/** The directory shown; a subclass sets it before calling onCreateViewSMFragment2. */
	protected Fileroot pwd = null;
	/** false lists directories only. */
	protected boolean showFiles = true;
	protected ListView Files;
	protected TextView Error;
	/** Click on the status line when it shows no listing error. */
	protected View.OnClickListener onErrorClickListener = null;
	protected filerootAdapter myArrayAdapter = null;
	protected boolean onlyBrowse = false;
	protected final FileBrowserActivityInterface me = this;

	private boolean browsable = true;
	private FilerootException listingException = null;
	private String filter = null;

	/**
	 * State kept over a configuration change: the directory shown.
	 */
	public class fbaiStatus {
		Fileroot pwd;
		public fbaiStatus() {
			pwd = FileBrowserActivityInterface.this.pwd;
		}
	}

	/**
	 * First visible list position of each directory left, so coming back shows the same rows.
	 */
	public static class viewedDirs {
		private final HashMap<String, Integer> positions = new HashMap<String, Integer>();

		public void addDir(Fileroot dir, ListView list) {
			positions.put(dir.getEncodedPath(), list.getFirstVisiblePosition());
		}

		public void restoreDir(Fileroot dir, ListView list) {
			Integer pos = positions.get(dir.getEncodedPath());
			list.setSelection(pos == null ? 0 : pos);
		}
	}

	protected abstract void onSelectedFile(Fileroot f);
	protected abstract void onLongSelected(Fileroot f);
	protected abstract void OnCurrentSelected(Fileroot f);
	/** The selection to mark again on each new listing, or null. */
	protected abstract Vector getSelectedFiles();

	@Override
	public Object onRetainNonConfigurationInstanceChild() {
		return new fbaiStatus();
	}

	@Override
	public void onCreateViewSMFragment2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		onCreateViewSMFragment(inflater, container, savedInstanceState, R.layout.filebrowser);
		Files = (ListView) findViewById(R.id.files);
		Error = (TextView) findViewById(R.id.error);
		browsable = true;
		Files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Fileroot f = (Fileroot) myArrayAdapter.getItem(position);
				// ".." is never selected: it always goes up.
				if (f.isUp()) {
					Fileroot p = pwd.getParentFile();
					if (p != null)
						readDirectory(p);
				} else if (browsable && f.isDirectory()) {
					readDirectory(f);
				} else {
					onSelectedFile(f);
				}
			}
		});
		Files.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Fileroot f = (Fileroot) myArrayAdapter.getItem(position);
				if (!f.isUp())
					onLongSelected(f);
				return true;
			}
		});
		Error.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A listing error answers with its own action (by default: go to the parent).
				if (listingException != null && listingException.getOnClickListener() != null)
					listingException.getOnClickListener().onClick(listingException, FileBrowserActivityInterface.this);
				else if (onErrorClickListener != null)
					onErrorClickListener.onClick(v);
			}
		});
		Object st = getLastNonConfigurationInstance();
		if (st instanceof fbaiStatus && ((fbaiStatus) st).pwd != null)
			pwd = ((fbaiStatus) st).pwd;
		if (pwd == null)
			pwd = new FilerootAux(Preferences.getBaseDir(this));
		readDirectory(pwd);
	}

	/**
	 * The children of dir, sorted, after its ".." entry; only directories unless showFiles. Runs on
	 * reader threads too.
	 */
	public Fileroot[] getParsedFiles(Fileroot dir) throws FilerootException {
		Fileroot[] list = dir.listFiles(!showFiles);
		ArrayList<Fileroot> ret = new ArrayList<Fileroot>();
		for (Fileroot f : list) {
			if (filter == null || f.getName().toLowerCase().contains(filter.toLowerCase()))
				ret.add(f);
		}
		Fileroot[] sorted = ret.toArray(new Fileroot[ret.size()]);
		Arrays.sort(sorted);
		Fileroot[] parsed = new Fileroot[sorted.length + 1];
		parsed[0] = dir.getUpDir();
		System.arraycopy(sorted, 0, parsed, 1, sorted.length);
		return parsed;
	}

	/**
	 * Shows children as the content of dir, which becomes the current directory; err, when not
	 * null, replaces the path on the status line.
	 */
	public void updateDirectoryContent(Fileroot dir, Fileroot[] children, FilerootException err) {
		pwd = dir;
		listingException = err;
		filerootAdapter old = myArrayAdapter;
		myArrayAdapter = new filerootAdapter(this, R.layout.browser_list_item, R.id.archive, new ArrayList<Fileroot>(Arrays.asList(children)));
		myArrayAdapter.setZoom(Preferences.getBrowserZoom(this));
		Vector selected = getSelectedFiles();
		if (selected != null) {
			for (Object f : selected)
				myArrayAdapter.forceSelected((Fileroot) f);
		}
		Files.setAdapter(myArrayAdapter);
		if (old != null)
			old.finalizar();
		if (err == null) {
			Error.setText(dir.getRealPath());
			Error.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		} else {
			Error.setText(err.getMessage());
			Error.setCompoundDrawablesWithIntrinsicBounds(err.getIcon() == null ? null : new BitmapDrawable(getResources(), err.getIcon()), null, null, null);
		}
	}

	/** Lists f synchronously and shows it. */
	protected synchronized void readDirectory(Fileroot f) {
		try {
			updateDirectoryContent(f, getParsedFiles(f), null);
		} catch (FilerootException e) {
			updateDirectoryContent(f, new Fileroot[0], e);
		}
	}

	/** Reads the shown directory again. */
	public void readDirectory() {
		readFile(pwd);
	}

	@Override
	public void readFile(Fileroot f) {
		readDirectory(f);
	}

	@Override
	public void updateContent(Fileroot f) {
		if (f.equals(pwd))
			readDirectory(f);
	}

	@Override
	public Fileroot getCurrentFile() {
		return pwd;
	}

	/** false sends taps on directories to onSelectedFile instead of entering them. */
	protected void setBrowsable(boolean b) {
		browsable = b;
	}

	/** Asks for a text; the list then shows only the names that contain it (empty: all). */
	protected void enableFilter() {
		InputDialog d = new InputDialog(this, R.string.filter, R.string.filterhint, filter) {
			@Override
			protected boolean OnOKAction(String data) {
				filter = (data == null || data.length() == 0) ? null : data;
				readFile(pwd);
				return true;
			}
		};
		d.show();
	}

	public void invalidateViews() {
		if (Files != null)
			Files.invalidateViews();
	}

	protected void clearSelections() {
		if (myArrayAdapter != null)
			myArrayAdapter.clearSelections();
	}

	protected void clearIcons() {
		if (myArrayAdapter != null)
			myArrayAdapter.clearIcons();
	}

	protected boolean toggleSelection(Fileroot f) {
		return myArrayAdapter.toggleSelection(f);
	}

	protected void forceSelected(Fileroot f) {
		myArrayAdapter.forceSelected(f);
	}

	protected void resumeFileWatcher() {
	}

	protected void pauseFileWatcher() {
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeFileWatcher();
	}

	@Override
	public void onPause() {
		pauseFileWatcher();
		super.onPause();
	}
}
