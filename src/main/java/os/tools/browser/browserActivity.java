/*
 * Launches a stored script configuration. The record is looked up by its id, and launcherActivity
 * is started with the script's real path as a file URI and a root flag. When no record exists, a
 * long toast shows the id and nothing is started.
 */
package os.tools.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.filterscript.configScriptFlags;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

public class browserActivity {
	/** runs the configured script transactionId in the console, as root if filterFlags says so */
	public static void addEvent(Activity activity, int filterFlags, long transactionId) {
		configScript script = configScriptDB.getRecord(activity, transactionId);
		if (script == null) {
			android.widget.Toast.makeText(activity, activity.getString(R.string.widgetscriptofwidget, transactionId), android.widget.Toast.LENGTH_LONG).show();
			return;
		}
		Intent vi = new Intent(activity, launcherActivity.class);
		vi.setAction("os.tools.scriptmanager.action.LAUNCH_SCRIPT");
		vi.setData(Uri.fromFile(new File(script.getRealpath())));
		// Only the RUN_AS_ROOT bit of filterFlags is read, so flags with that bit set give true
		// whatever the other bits hold.
		vi.putExtra("RUN_AS_ROOT_EXTRA", (filterFlags & configScriptFlags.RUN_AS_ROOT) != 0);
		activity.startActivity(vi);
	}
}
