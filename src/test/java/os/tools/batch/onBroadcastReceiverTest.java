/*
 * Checks the background runs as Android would trigger them, then reads back what they leave
 * behind. configure writes a shell script into filesDir and stores a configScript record with the
 * given event flags, returning its id. deliver finds the matching manifest receivers through the
 * package manager and calls onReceive on a new instance of each. startService then feeds each
 * recorded service start to a new multiScriptsLauncher, and waitService polls until the batch
 * manager clears. Tests call these helpers in that order, or through deliverAndRun, then inspect
 * logs, broadcasts, toasts or alarms.
 */
package os.tools.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.filterscript.configScriptFlags;
import os.tools.plugins.PluginManager;
import os.tools.scheduler.schFrequency;
import os.tools.scheduler.schedule;
import os.tools.scriptmanager.R;

/** Background runs: broadcasts as Android delivers them to the app's receivers, the batch service, the log. */
@RunWith(RobolectricTestRunner.class)
public class onBroadcastReceiverTest {
	Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// Storage counts as mounted unless a test says otherwise; the last test unmounts it to see
		// the service wait.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Flags pick the events that run the script. The id is read back from the stored record, found
	 * by the script's absolute path.
	 */
	static long configure(Context ctx, String name, String body, int flags) throws Exception {
		File f = new File(ctx.getFilesDir(), name);
		FileWriter w = new FileWriter(f);
		w.write("#!/system/bin/sh\n" + body + "\n");
		w.close();
		configScriptDB.putRecord(ctx, new configScript(f.getAbsolutePath(), name, flags, "", "/", 0, false));
		return configScriptDB.getRecord(ctx, f.getAbsolutePath()).getId();
	}

	/** delivers the broadcast as Android does, to each enabled manifest receiver whose filter matches it */
	static int deliver(Context ctx, Intent broadcast) throws Exception {
		// Only enabled receivers with a matching filter are returned, so the count tells a test
		// whether a receiver is enabled at all.
		List<ResolveInfo> receivers = ctx.getPackageManager().queryBroadcastReceivers(broadcast, 0);
		for (ResolveInfo receiver : receivers)
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(ctx, broadcast);
		// Idling runs whatever the receivers posted to the main looper.
		ShadowLooper.idleMainLooper();
		return receivers.size();
	}

	/** delivers the broadcast, then runs the service it starts until its queue is empty */
	static void deliverAndRun(Context ctx, Intent broadcast) throws Exception {
		// Exactly one receiver must take the broadcast.
		assertEquals(1, deliver(ctx, broadcast));
		runService(ctx);
	}

	static void runService(Context ctx) throws Exception {
		startService(ctx);
		waitService();
	}

	/**
	 * Start ids count from 1. It returns false when no service start was recorded, which the
	 * widget test uses to see that a repeated request is not queued.
	 */
	static boolean startService(Context ctx) {
		ShadowApplication app = Shadows.shadowOf((android.app.Application) ctx);
		Intent job;
		int startId = 0;
		while ((job = app.getNextStartedService()) != null)
			Robolectric.buildService(multiScriptsLauncher.class, job).create().startCommand(0, ++startId);
		return startId > 0;
	}

	static void waitService() throws Exception {
		// Waits at most 300 × 100 ms = 30 s; a non-null static manager means the batch is still
		// running.
		for (int i = 0; i < 300 && multiScriptsLauncher.manager != null; i++)
			Thread.sleep(100);
		assertNull("batch still running", multiScriptsLauncher.manager);
		ShadowLooper.idleMainLooper();
	}

	static String showEntry(batchListActivity viewer, int position) {
		ListView list = (ListView) viewer.findViewById(R.id.scripts);
		// Clicking a row shows that entry's output in the out view.
		list.performItemClick(null, position, 0);
		return ((TextView) viewer.findViewById(R.id.out)).getText().toString();
	}

	@Test
	public void bootRunsTheBootScriptsAndOpensTheirLog() throws Exception {
		// Two boot scripts plus a favorite that must not run at boot; the showonbootlog preference
		// makes the boot run open its log.
		configure(ctx, "ok.sh", "echo launcher=$SM_LAUNCHER", configScriptFlags.RUN_AT_BOOT);
		configure(ctx, "bad.sh", "echo broken; exit 3", configScriptFlags.RUN_AT_BOOT);
		configure(ctx, "other.sh", "echo other", configScriptFlags.FAVORITE);
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("showonbootlog", true).commit();
		// A daily schedule is activated and enabled on days 0 to 6. Saving it lets the boot
		// broadcast set alarms again, which the alarm assertion checks.
		long daily = schFrequency.setActivated(0, true);
		for (int day = 0; day < 7; day++)
			daily = schFrequency.setEnabledDayMonth(daily, day, true);
		new schedule(0, daily, "daily", new Vector()).save(ctx);

		deliverAndRun(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));

		assertNotNull("alarms set again", Shadows.shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		Intent shown = Shadows.shadowOf((android.app.Application) ctx).getNextStartedActivity();
		// The log shown is passed in the "Fichero" extra.
		assertEquals(batchListActivity.getLogFile(ctx, batchListActivity.TYPE_BOOT, -1).getAbsolutePath(), shown.getStringExtra("Fichero"));
		batchListActivity viewer = Robolectric.buildActivity(batchListActivity.class, shown).setup().get();
		ListView list = (ListView) viewer.findViewById(R.id.scripts);
		// Only the two boot scripts appear: entry 1 holds ok.sh and entry 0 holds bad.sh.
		assertEquals(2, list.getAdapter().getCount());
		String out = showEntry(viewer, 1);
		// launcher=ONBOOT shows that SM_LAUNCHER was set for the boot run.
		assertTrue(out, out.contains("ok.sh") && out.contains("Exit code: 0") && out.contains("launcher=ONBOOT"));
		out = showEntry(viewer, 0);
		assertTrue(out, out.contains("bad.sh") && out.contains("Exit code: 3") && out.contains("broken"));
	}

	@Test
	public void networkChangeRunsTheNetworkScriptsWithItsVariables() throws Exception {
		configure(ctx, "net.sh", "echo $SM_LAUNCHER $SM_NET_TYPE connected=$SM_NET_CONNECTED", configScriptFlags.RUN_AT_NETWORK);
		// Builds a connected Wi-Fi NetworkInfo; the type name is set on its field so that the
		// script sees WIFI in SM_NET_TYPE.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");

		deliverAndRun(ctx, new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));

		// The network log is opened by pointing "Fichero" at the path getLogFile gives for
		// TYPE_NETWORK.
		Intent log = new Intent(ctx, batchListActivity.class).putExtra("Fichero", batchListActivity.getLogFile(ctx, batchListActivity.TYPE_NETWORK, -1).getAbsolutePath());
		batchListActivity viewer = Robolectric.buildActivity(batchListActivity.class, log).setup().get();
		assertEquals(ctx.getString(R.string.scriptmanageronnetwork), ((TextView) viewer.findViewById(R.id.smtitle)).getText().toString());
		String out = showEntry(viewer, 0);
		// The script should print its launcher, the network type and connected=1.
		assertTrue(out, out.contains("ONNETWORK WIFI connected=1"));
	}

	@Test
	public void widgetAndShortcutRunsReportTheirResult() throws Exception {
		// sleep 1 keeps the script running while the second widget broadcast arrives. The 7 in the
		// widget URI comes back as widgetId.
		long id = configure(ctx, "w.sh", "sleep 1; exit 4", 0);
		Intent widget = new Intent("os.devwom.smwidgets.ACTION_WIDGET_RUN", Uri.parse("scriptid://widget/id/7/" + id));
		deliver(ctx, widget);
		assertTrue(startService(ctx));
		deliver(ctx, widget);
		assertFalse("a running widget is not queued again", startService(ctx));
		waitService();

		// A widget run broadcasts twice: "running" at the start, then the exit code as a string
		// ("4").
		List<Intent> results = new ArrayList<Intent>();
		for (Intent i : Shadows.shadowOf((android.app.Application) ctx).getBroadcastIntents())
			if (onBroadcastReceiver.ACTION_WIDGET_EXECUTED.equals(i.getAction()))
				results.add(i);
		assertEquals(2, results.size());
		assertEquals(7, results.get(0).getLongExtra("widgetId", -1));
		assertEquals("running", results.get(0).getStringExtra("result"));
		assertEquals(7, results.get(1).getLongExtra("widgetId", -1));
		assertEquals("4", results.get(1).getStringExtra("result"));

		// The same script run from a shortcut reports its exit code in a toast.
		deliverAndRun(ctx, new Intent(onBroadcastReceiver.ACTION_SHORTCUT_RUN, Uri.parse("scriptid://scriptid/id/" + id)));
		assertEquals("w.sh ended with exit code 4", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void packageChangesRefreshMimesAndPlugins() throws Exception {
		// After a package-added broadcast for SMEXTERNALSD, the plugin list must be a new Vector
		// object (assertNotSame compares identity), and an ACTIVATE_APP broadcast must have been
		// sent.
		Vector before = PluginManager.getPlugins();
		deliver(ctx, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + onBroadcastReceiver.SMEXTERNALSD)));
		assertNotSame(before, PluginManager.getPlugins());
		boolean activated = false;
		for (Intent i : Shadows.shadowOf((android.app.Application) ctx).getBroadcastIntents())
			activated |= "sdexternalapps.ACTIVATE_APP".equals(i.getAction());
		assertTrue(activated);
	}

	@Test
	public void bootRunsNothingWithoutBootScriptsAndWaitsForExternalStorage() throws Exception {
		File log = batchListActivity.getLogFile(ctx, batchListActivity.TYPE_BOOT, -1);
		configure(ctx, "fav.sh", "echo fav", configScriptFlags.FAVORITE);
		// With only a favorite script configured, no receiver takes the boot broadcast.
		assertEquals("boot receiver disabled", 0, deliver(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED)));

		configure(ctx, "boot.sh", "echo booted", configScriptFlags.RUN_AT_BOOT);
		// With storage unmounted the service starts, but after 1.5 s it still has written no log;
		// once storage is mounted the batch finishes and the log exists.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		deliver(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(startService(ctx));
		Thread.sleep(1500);
		assertFalse(log.exists());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		waitService();
		assertTrue(log.exists());

		// a job that is not to wait runs at once and says the storage is not mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// This job is queued directly with addEvent. As the comment above says it is not to wait,
		// it runs with storage unmounted and shows the runningumounted toast.
		multiScriptsLauncher.addEvent(ctx, configScriptFlags.RUN_AT_BOOT, false, new String[]{"SM_LAUNCHER=ONBOOT"}, batchListActivity.TYPE_BOOT, false);
		assertTrue(startService(ctx));
		waitService();
		assertTrue(ShadowToast.showedToast(ctx.getString(R.string.runningumounted)));
	}
}
