/*
 * Drives launcherActivity under Robolectric and checks which page of its InfiniteViewPager is
 * shown after different start intents, preferences and navigation steps. start builds, sets up and
 * settles the activity, and shown reads the pager's current item, which the tests compare with
 * TypeFragment ordinals. switchTo starts a new intent instead of changing the page directly, so
 * deliverStarted feeds that intent back through newIntent. Other tests cover an OPEN_URI start on
 * a folder, a start where Fileroot cannot initialise, and the boot-helper dialogs chosen by the
 * state of the os.sdexternalapps package.
 */
package os.tools.scriptmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import os.tools.browser.FilerootAux;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.filterscript.configScriptFlags;
import os.tools.main.InfiniteViewPager;
import os.tools.main.launcherActivityReal;
import os.tools.main.launcherActivityReal.TypeFragment;

@RunWith(RobolectricTestRunner.class)
public class launcherActivityTest {

	private ActivityController<launcherActivity> start(Intent intent) {
		// setup runs create, start and resume, and idling the main looper afterwards runs the work
		// the activity posted, so the page is settled before a test reads it.
		ActivityController<launcherActivity> c = Robolectric.buildActivity(launcherActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private Intent launcherIntent() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The package's own launch intent, the intent a plain start from the launcher carries.
		return ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
	}

	private static int shown(Activity a) {
		return ((InfiniteViewPager) a.findViewById(R.id.pager)).getCurrentItem();
	}

	/** Hands the intent the app started to the running activity, as singleTask does. */
	private static void deliverStarted(ActivityController<launcherActivity> c) {
		// Takes the intent that switchTo recorded as started and delivers it to the same activity.
		// Without this step the page would never change in the test.
		Intent next = shadowOf(c.get()).getNextStartedActivity();
		c.newIntent(next);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsTheBrowserOrTheFavouritesPerPreference() {
		assertEquals(TypeFragment.SCRIPT_MANAGER.ordinal(), shown(start(launcherIntent()).get()));
		// With the "favorites" preference true, a fresh start opens on the favourites page instead
		// of the script manager.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("favorites", true).commit();
		assertEquals(TypeFragment.FAVORITES.ordinal(), shown(start(launcherIntent()).get()));
	}

	@Test
	public void switchToShowsEachPageAndBackFromConsoleReturns() {
		ActivityController<launcherActivity> c = start(launcherIntent());
		launcherActivityReal.switchTo(c.get(), TypeFragment.FAVORITES, true);
		deliverStarted(c);
		assertEquals(TypeFragment.FAVORITES.ordinal(), shown(c.get()));
		launcherActivityReal.switchTo(c.get(), TypeFragment.CONSOLE, true);
		deliverStarted(c);
		assertEquals(TypeFragment.CONSOLE.ordinal(), shown(c.get()));
		// Back on the console's running shell asks; leaving it in the background returns
		c.get().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// The neutral button leaves the shell in the background and starts another intent. Once
		// delivered, that intent brings back favourites, the page shown before the console.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		deliverStarted(c);
		assertEquals(TypeFragment.FAVORITES.ordinal(), shown(c.get()));
	}

	@Test
	public void aPageClaimsItsIntent() {
		// A VIEW intent on a file URI is taken by the script manager page, while a "shell:" URI is
		// taken by the console page without finishing the activity.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/")));
		assertEquals(TypeFragment.SCRIPT_MANAGER.ordinal(), shown(start(view).get()));
		Intent shell = new Intent(Intent.ACTION_VIEW, Uri.parse("shell:"));
		ActivityController<launcherActivity> c = start(shell);
		assertEquals(TypeFragment.CONSOLE.ordinal(), shown(c.get()));
		assertTrue(!c.get().isFinishing());
		// an intent that names only the activity, with no action, is a plain start
		c = start(new Intent(RuntimeEnvironment.getApplication(), launcherActivity.class));
		assertEquals(TypeFragment.SCRIPT_MANAGER.ordinal(), shown(c.get()));
		// Delivering a plain intent to the running activity must not throw; no assertion follows
		// it.
		c.newIntent(new Intent(c.get(), launcherActivity.class));
	}

	@Test
	public void coldOpenUriShowsTheFolderAndTheConsoleStaysOut() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("open").toFile();
		new File(dir, "a.sh").createNewFile();
		// The OPEN_URI action with a folder URI opens on the script manager and keeps the console
		// page out.
		ActivityController<launcherActivity> c = start(new Intent("os.devwom.smanager.OPEN_URI", Uri.fromFile(dir)));
		assertEquals(TypeFragment.SCRIPT_MANAGER.ordinal(), shown(c.get()));
		assertTrue(!c.get().isFinishing());
		// The folder is listed off the main thread, so the test polls up to 100 times at 50 ms
		// until the R.id.error view shows the folder's absolute path.
		for (int i = 0; i < 100 && !dir.getAbsolutePath().equals(((TextView) c.get().findViewById(R.id.error)).getText().toString()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(dir.getAbsolutePath(), ((TextView) c.get().findViewById(R.id.error)).getText().toString());
	}

	@Test
	public void startWhoseFilerootFailsSaysSoAndFinishes() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// DATA_FILE_PATH is a private static field reached by reflection. It is cleared so the
		// activity initialises Fileroot again, and the finally block restores it so later tests
		// see the old value.
		Field path = FilerootAux.class.getDeclaredField("DATA_FILE_PATH");
		path.setAccessible(true);
		Object was = path.get(null);
		// a file where the helpers' folder goes: the helper can't be unpacked
		File bin = new File(ctx.getFilesDir().getParent(), "bin");
		bin.createNewFile();
		path.set(null, null);
		try {
			// Only create is called, because the activity is expected to finish inside onCreate,
			// and the later lifecycle steps are not run.
			ActivityController<launcherActivity> c = Robolectric.buildActivity(launcherActivity.class, launcherIntent()).create();
			assertEquals("Unable init Fileroot", ShadowToast.getTextOfLatestToast());
			assertTrue(c.get().isFinishing());
			c.destroy();
		} finally {
			bin.delete();
			path.set(null, was);
		}
	}

	@Test
	public void bootHelperDialogsFollowTheHelperAppsState() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("askwidgets", false).commit();
		File script = File.createTempFile("boot", ".sh");
		// A record flagged RUN_AT_BOOT, together with marking the app as installed on external
		// storage, is the state in which the tests expect the boot-helper dialogs and broadcast.
		configScriptDB.putRecord(ctx, new configScript(script.getAbsolutePath(), "boot", configScriptFlags.RUN_AT_BOOT, "", "/", 0, false));
		FilerootAux.initFilerrot(ctx);
		FilerootAux.setInstalledOnExternalSDCARD(true);
		try {
			// the helper app is missing: the user is asked to install it
			start(launcherIntent());
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// First case: the helper package is not installed, and the dialog shows the
			// nobootifexternal text.
			assertEquals(ctx.getText(R.string.nobootifexternal).toString(), ((TextView) shadowOf(d).getView()).getText().toString());

			// the helper app is itself on external storage: it can't help
			PackageInfo helper = new PackageInfo();
			helper.packageName = "os.sdexternalapps";
			helper.applicationInfo = new ApplicationInfo();
			helper.applicationInfo.packageName = helper.packageName;
			// FLAG_EXTERNAL_STORAGE puts the helper on external storage, which the second dialog
			// reports with "External SD" in its text.
			helper.applicationInfo.flags = ApplicationInfo.FLAG_EXTERNAL_STORAGE;
			shadowOf(ctx.getPackageManager()).installPackage(helper);
			start(launcherIntent());
			assertTrue(((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString().contains("External SD"));

			// the helper app is there: it is asked to take the boot over
			helper.applicationInfo.flags = 0;
			shadowOf(ctx.getPackageManager()).installPackage(helper);
			start(launcherIntent());
			assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
					.anyMatch(i -> "sdexternalapps.ACTIVATE_APP".equals(i.getAction())));
		} finally {
			// Reset in finally so that a failed assertion does not leave later tests running as if
			// the app were on external storage.
			FilerootAux.setInstalledOnExternalSDCARD(false);
		}
	}
}
