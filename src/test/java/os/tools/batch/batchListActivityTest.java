/*
 * Runs the log viewer end to end under Robolectric. A failing script is configured and run through
 * the shortcut broadcast so that the batch service writes a log. The test then picks that log from
 * the selector dialog and checks its title, date and entry output. It reruns the entry as root,
 * switches to another log and finally deletes it. pickLog links the steps: it clicks a named row
 * in the latest dialog and builds the viewer from the intent the click recorded, so every check
 * runs on a real viewer.
 */
package os.tools.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Calendar;

import os.tools.scriptmanager.R;

@RunWith(RobolectricTestRunner.class)
public class batchListActivityTest {

	/**
	 * Clicks the row whose toString equals name in the latest dialog's list. Nothing bounds i, so
	 * the name must be listed.
	 */
	static batchListActivity pickLog(Activity from, String name) {
		Dialog picker = ShadowDialog.getLatestDialog();
		ListView logs = (ListView) picker.findViewById(R.id.items);
		int i = 0;
		while (!name.equals(logs.getAdapter().getItem(i).toString()))
			i++;
		logs.performItemClick(null, i, i);
		// Robolectric only records the intent the click started, so the viewer is built from that
		// recorded intent.
		Intent shown = Shadows.shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(batchListActivity.class, shown).setup().get();
	}

	@Test
	public void logViewerShowsAPickedLogAndActsOnIt() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// With storage unmounted the batch service waits for it, as the boot test in
		// onBroadcastReceiverTest shows, so storage is marked mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With flags 0 no event runs the script; the shortcut URI names it by the id configure
		// read back, and the script exits with code 2.
		long id = onBroadcastReceiverTest.configure(ctx, "f.sh", "echo failed; exit 2", 0);
		onBroadcastReceiverTest.deliverAndRun(ctx, new Intent(onBroadcastReceiver.ACTION_SHORTCUT_RUN, Uri.parse("scriptid://scriptid/id/" + id)));

		// advanced options -> view logs
		Activity host = Robolectric.setupActivity(Activity.class);
		// The shortcut run's log is listed in the picker as "RWID: f.sh".
		batchListActivity.selectLog(host);
		batchListActivity viewer = pickLog(host, "RWID: f.sh");
		assertEquals("RWID: f.sh", ((TextView) viewer.findViewById(R.id.smtitle)).getText().toString());
		String date = ((TextView) viewer.findViewById(R.id.calendar)).getText().toString();
		// Only the current year is checked, so the assertion does not depend on the date format.
		assertTrue(date, date.contains("" + Calendar.getInstance().get(Calendar.YEAR)));
		String out = onBroadcastReceiverTest.showEntry(viewer, 0);
		// The entry records the command as the quoted absolute path of the script in filesDir.
		assertTrue(out, out.contains("Command executed:\n'" + new File(ctx.getFilesDir(), "f.sh").getAbsolutePath() + "'"));
		assertTrue(out, out.contains("Exit code: 2") && out.contains("failed"));

		// run privileged: the failed entry again, as root, in the console
		ListView list = (ListView) viewer.findViewById(R.id.scripts);
		// A long click on entry 0 must be handled (true) and opens a confirmation; its positive
		// button starts the rerun.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the work posted by the button run before the started intent is read.
		ShadowLooper.idleMainLooper();
		Intent rerun = Shadows.shadowOf(viewer).getNextStartedActivity();
		assertEquals("os.tools.scriptmanager.action.LAUNCH_SCRIPT", rerun.getAction());
		assertEquals(new File(ctx.getFilesDir(), "f.sh").getAbsolutePath(), rerun.getData().getPath());
		assertTrue(rerun.getBooleanExtra("RUN_AS_ROOT_EXTRA", false));

		// change log: picks another and closes this one
		Shadows.shadowOf(viewer).clickMenuItem(R.id.change);
		batchListActivity other = pickLog(viewer, "RWID: f.sh");
		assertTrue(viewer.isFinishing());

		// delete: asks, then removes the log and closes
		Shadows.shadowOf(other).clickMenuItem(R.id.delete);
		// button1 is the confirmation's positive button.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		// The shortcut run's log is looked up at the path getLogFile gives for
		// TYPE_WIDGET_SCRIPTID with -1; after the delete it must be gone and the viewer finishing.
		assertFalse(batchListActivity.getLogFile(ctx, batchListActivity.TYPE_WIDGET_SCRIPTID, -1).exists());
		assertTrue(other.isFinishing());
	}
}
