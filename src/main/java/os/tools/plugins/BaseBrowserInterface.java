/*
 * Host-side operations a plugin can call on the file browser: its activity, content refresh,
 * dialog display, current-file access, file reading, and starting activities whose results come
 * back through onActivityResultListener.
 */
package os.tools.plugins;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import os.tools.browser.Fileroot;

/*
 * Methods neccesary for working plugins
 */
public interface BaseBrowserInterface {
	
	public Activity getActivity();	
	public void updateContent(Fileroot lastSelection);
	public void showDialog(Dialog dialog);
	public Fileroot getCurrentFile();
	public void readFile(Fileroot selectedRoot);
	public void startActivityForResult(Intent intent, BaseBrowserInterface.onActivityResultListener listener);

	public interface onActivityResultListener{
		public void onActivityResult(int resultCode,Intent resultData);
	}
}
