package os.tools.scriptmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import os.tools.main.InfiniteViewPager;
import os.tools.main.launcherActivityReal;
import os.tools.main.launcherActivityReal.TypeFragment;

@RunWith(RobolectricTestRunner.class)
public class launcherActivityTest {

	private ActivityController<launcherActivity> start(Intent intent) {
		ActivityController<launcherActivity> c = Robolectric.buildActivity(launcherActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private Intent launcherIntent() {
		Context ctx = RuntimeEnvironment.getApplication();
		return ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
	}

	private static int shown(Activity a) {
		return ((InfiniteViewPager) a.findViewById(R.id.pager)).getCurrentItem();
	}

	/** Hands the intent the app started to the running activity, as singleTask does. */
	private static void deliverStarted(ActivityController<launcherActivity> c) {
		Intent next = shadowOf(c.get()).getNextStartedActivity();
		c.newIntent(next);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsTheBrowserOrTheFavouritesPerPreference() {
		assertEquals(TypeFragment.SCRIPT_MANAGER.ordinal(), shown(start(launcherIntent()).get()));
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
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		deliverStarted(c);
		assertEquals(TypeFragment.FAVORITES.ordinal(), shown(c.get()));
	}

	@Test
	public void aPageClaimsItsIntent() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/")));
		assertEquals(TypeFragment.SCRIPT_MANAGER.ordinal(), shown(start(view).get()));
		Intent shell = new Intent(Intent.ACTION_VIEW, Uri.parse("shell:"));
		ActivityController<launcherActivity> c = start(shell);
		assertEquals(TypeFragment.CONSOLE.ordinal(), shown(c.get()));
		assertTrue(!c.get().isFinishing());
	}
}
