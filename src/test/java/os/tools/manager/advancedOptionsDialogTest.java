/*
 * Opens the launcher on its favourites page, triggers the advanced menu item on the current pager
 * fragment, and checks the floatingDialog list that appears: how many entries it has, their
 * labels, and the activity or intent each one starts. Installed packages change the list. install
 * registers a bare PackageInfo with the shadow package manager before the dialog is opened. Every
 * openAdvanced call builds a new launcher and replaces host, and later started-activity checks
 * read from that host.
 */
package os.tools.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import os.tools.filterscript.favoritesActivity;
import os.tools.main.InfiniteViewPager;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;
import os.tools.utils.SystemTools;
import os.tools.utils.floatingDialog;

@RunWith(RobolectricTestRunner.class)
public class advancedOptionsDialogTest {

	/** The launcher, started on its favourites page as the "favorites" preference asks. */
	public static FragmentActivity favoritesPage() {
		// The "favorites" setting is stored before the launcher is built so it opens on that page.
		// The package manager's launch intent makes the start look like a real launch.
		Context ctx = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("favorites", true).commit();
		FragmentActivity a = Robolectric.buildActivity(launcherActivity.class, ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())).setup().get();
		// Idling the main looper runs what the pager and its fragments posted during setup.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private FragmentActivity host;

	/** Opens the advanced options from the favourites page menu and returns its entries. */
	private ListView openAdvanced() {
		host = favoritesPage();
		// The pager's current fragment is the favourites page. Calling onOptionsItemSelected with
		// a RoboMenuItem skips the menu UI and reaches the same handler.
		favoritesActivity page = (favoritesActivity) ((InfiniteViewPager) host.findViewById(R.id.pager)).getCurrentSMFragment();
		page.onOptionsItemSelected(new RoboMenuItem(R.id.advanced));
		// The dialog on top after the menu action is the advanced options list, and getItems gives
		// its ListView.
		return ((floatingDialog) ShadowDialog.getLatestDialog()).getItems();
	}

	private static String label(ListView l, int i) {
		// getView with a null convertView inflates a fresh row. The row's label is its
		// android.R.id.text1.
		return ((TextView) l.getAdapter().getView(i, null, l).findViewById(android.R.id.text1)).getText().toString();
	}

	private static void install(String pkg) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	@Test
	public void entriesOpenTheirScreens() {
		ListView items = openAdvanced();
		assertEquals(5, items.getAdapter().getCount());
		// Entry 3 is formatted with "ro" when /system is mounted read-write and with "rw"
		// otherwise, so it offers the state /system is not in.
		assertEquals(host.getString(R.string.remountsystem, SystemTools.isMountedRW("/system") ? "ro" : "rw"), label(items, 3));

		items.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult conf = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(Preferences.class.getName(), conf.intent.getComponent().getClassName());
		// A request started from a fragment carries fragment bits above the low 16, so only the
		// lower 16 bits are compared with the code.
		assertEquals(advancedOptionsDialog.RQ_ACTIVITY_PREFERENCES, conf.requestCode & 0xffff);

		// remounting /system needs browse as root: the settings open instead
		items = openAdvanced();
		items.performItemClick(null, 3, 3);
		assertEquals(host.getString(R.string.browseasrootrequired), ShadowToast.getTextOfLatestToast());
		assertEquals(Preferences.class.getName(), shadowOf(host).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// the migration entry shows only when the sibling package is there
		install(host.getPackageName() + "pro");
		items = openAdvanced();
		assertEquals(6, items.getAdapter().getCount());
		assertEquals(host.getString(R.string.migrateDB, "pro"), label(items, 4));
	}

	@Test
	public void manageAddOnsInstallsAndUninstalls() {
		// Installed before the dialog opens, this package puts the uninstall entry at the top of
		// the add-on list.
		install("os.tools.smwidgets");
		ListView items = openAdvanced();
		items.performItemClick(null, 4, 4);
		ListView addons = ((floatingDialog) ShadowDialog.getLatestDialog()).getItems();
		// widgets first, then each add-on module not installed
		assertEquals(6, addons.getAdapter().getCount());
		assertEquals(host.getString(R.string.uninstallsmwidgets), label(addons, 0));
		assertEquals("Install ssh/sftp module", label(addons, 1));

		addons.performItemClick(null, 0, 0);
		Intent uninstall = shadowOf(host).getNextStartedActivity();
		// Uninstalling is an ACTION_DELETE intent with a "package:" URI naming the widgets
		// package.
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:os.tools.smwidgets", uninstall.getDataString());

		// A fresh launcher is opened. Entry 4 of its advanced list is the add-on manager, whose
		// entry 1 opens the store page through a market URI.
		openAdvanced().performItemClick(null, 4, 4);
		((floatingDialog) ShadowDialog.getLatestDialog()).getItems().performItemClick(null, 1, 1);
		Intent market = shadowOf(host).getNextStartedActivity();
		assertEquals("market://details?id=os.devwom.smanager.ssh", market.getDataString());
	}
}
