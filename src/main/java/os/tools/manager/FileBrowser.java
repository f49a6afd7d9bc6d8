/*
 * Activity that hosts the file browser fragment, plus static helpers that start it for a result.
 * Callers pass the starting directory, which kinds of entry may be picked, a title and an optional
 * title color. These are packed into intent extras that `FileBrowserFragment` reads when it builds
 * its view. The caller's request code `pos` comes back with the result.
 */
package os.tools.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import os.tools.main.SMFragment;
import os.tools.scriptmanager.AuxFragmentActivity;

public final class FileBrowser extends AuxFragmentActivity {

	@Override
	protected final Fragment getFragmentInstance() {
		// The fragment keeps this activity so that it can set the result on it.
		return new FileBrowserFragment(this);
	}
	
	public static void launch(SMFragment activity, int pos, String pwd, boolean showFiles,
			boolean filesSelectable, boolean directoriesSelectable,
			String title) {
		// Passes `setTitleColor` false, so the TITLECOLOR extra is left out and the fragment falls
		// back to its default color (white).
		launch(activity, pos, pwd, showFiles, filesSelectable, directoriesSelectable,
				title, 0, false);
	}
	
	public static void launch(Activity activity, int pos, String pwd, boolean showFiles,
			boolean filesSelectable, boolean directoriesSelectable,
			String title, int titleColor) {
		// This `Activity` overload always stores the title color, even when it is 0.
		Intent i = getMyIntent(activity, pwd, showFiles, filesSelectable,
				directoriesSelectable, title, titleColor, true);
		activity.startActivityForResult(i, pos);
	}

	public static void launch(SMFragment activity, int pos, String pwd, boolean showFiles,
			boolean filesSelectable, boolean directoriesSelectable,
			String title, int titleColor) {
		launch(activity, pos, pwd, showFiles, filesSelectable, directoriesSelectable,
				title, titleColor, true);
	}
		
	private static void launch(SMFragment activity, int pos, String pwd, boolean showFiles,
				boolean filesSelectable, boolean directoriesSelectable,
				String title, int titleColor, boolean setTitleColor) {
		    // The intent is built from the fragment's base context, but it is started through the
		    // fragment so that the result returns to it under request code `pos`.
		    Intent i = getMyIntent(activity.getBaseContext(), pwd, showFiles,
		    		 filesSelectable, directoriesSelectable, title, titleColor, setTitleColor);
			activity.startActivityForResult(i, pos);
	}
	
	private static Intent getMyIntent(Context context, String pwd, boolean showFiles,
			boolean filesSelectable, boolean directoriesSelectable,
			String title, int titleColor, boolean setTitleColor) {
	    Intent i = new Intent(context, FileBrowser.class);
		Bundle b = new Bundle();
		// Null directory or title are simply left out; the fragment then reads null and picks its
		// own start directory or title.
		if (pwd != null)
			b.putString("DIR", pwd);
		b.putBoolean("SHOWFILES", showFiles);
		b.putBoolean("FILESSELECTABLE", filesSelectable);
		b.putBoolean("DIRECTORIESSELECTABLE", directoriesSelectable);
		if(title != null)
			b.putString("TITLE", title);
		if (setTitleColor) 
		    b.putInt("TITLECOLOR", titleColor);
		i.putExtras(b);
		return i;
	}
	
}
