/*
 * Tests three script pickers: the single selector, the multi selector and the scripts launcher.
 * Each test stores scripts through allScriptsActivityTest.put, builds the activity, taps rows of
 * its fragment's list, and checks the result intent, the toast or the intent sent out. The @After
 * hook clears the database's listener list, because the activities stay resumed and would
 * otherwise be notified when later tests write records.
 */
package os.tools.filterscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import os.tools.scriptmanager.AuxFragmentActivity;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

@RunWith(RobolectricTestRunner.class)
public class scriptPickersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static ListView list(FragmentActivity a) {
		// The list belongs to the fragment placed in R.id.auxfragment and is read through the
		// filterScriptsActivityInterface type.
		return ((filterScriptsActivityInterface) a.getSupportFragmentManager().findFragmentById(R.id.auxfragment)).Scripts;
	}

	private static void tap(ListView l, int pos) {
		l.performItemClick(l.getChildAt(pos), pos, pos);
	}

	/** The pickers stay resumed, listening to the scripts database: later tests must not wake them. */
	@After
	public void stopListening() {
		// listeners is a static field, so without this reset it would outlive the test that filled
		// it.
		configScriptDB.listeners = null;
	}

	@Test
	public void selectorReturnsThePickedScript() throws Exception {
		allScriptsActivityTest.put(tmp, "a", 0, "/");
		configScript b = allScriptsActivityTest.put(tmp, "b", configScriptFlags.RUN_AT_BOOT, "/");
		allScriptsActivitySelector a = Robolectric.buildActivity(allScriptsActivitySelector.class).setup().get();
		// The selector lists scripts whether or not they carry flags.
		assertEquals("a;b;", allScriptsActivityTest.shown(a));

		// Position 1 is b, per the order just checked; a single tap returns it and finishes.
		tap(list(a), 1);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent r = shadowOf(a).getResultIntent();
		assertEquals(b.getId(), r.getLongExtra("id", -1));
		assertEquals("b", r.getStringExtra("alias"));
		assertEquals(b.getRealpath(), r.getStringExtra("name"));
		assertEquals(a.getPackageName(), r.getStringExtra("package"));
	}

	@Test
	public void selectorWithNothingToPickCloses() {
		allScriptsActivitySelector a = Robolectric.buildActivity(allScriptsActivitySelector.class).setup().get();
		// With an empty database the selector only shows a toast and finishes without a result.
		assertEquals(a.getString(R.string.thereisnodatatodisplay), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void multiSelectorReturnsThePickedIds() throws Exception {
		configScript x = allScriptsActivityTest.put(tmp, "x", 0, "/");
		allScriptsActivityTest.put(tmp, "y", configScriptFlags.FAVORITE, "/");
		configScriptDB db = new configScriptDB(RuntimeEnvironment.getApplication());
		configScript folder = db.addFolder("/f");
		db.close();
		multiSelectorActivity a = Robolectric.buildActivity(multiSelectorActivity.class).setup().get();
		// Unlike the all-scripts list, the multi selector lists folder f, and it comes first.
		assertEquals("f;x;y;", allScriptsActivityTest.shown(a));
		ListView l = list(a);

		// Positions 1 and 2 are x and y; y is tapped twice and so ends up unpicked.
		tap(l, 1);
		tap(l, 2);
		tap(l, 2); // a second tap drops it again
		// A long press on row 0 picks folder f, and its id follows x's in the result, matching the
		// order in which they were picked.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(0), 0, 0);
		// Back ends the picking and sets the OK result.
		a.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent r = shadowOf(a).getResultIntent();
		assertEquals(x.getId() + ";" + folder.getId(), r.getStringExtra("result"));
		assertFalse(r.hasExtra("flags"));
		assertEquals(a.getPackageName(), r.getStringExtra("package"));
	}

	@Test
	public void launcherRunsTheTappedScript() throws Exception {
		configScript x = allScriptsActivityTest.put(tmp, "x", 0, "/");
		// The scripts extra is a semicolon-separated id list; 999 matches no record, so it appears
		// in the toast text as "999 " and is left out of the list.
		Intent in = new Intent().putExtra("scripts", x.getId() + ";999");
		scriptsLauncherActivity a = Robolectric.buildActivity(scriptsLauncherActivity.class, in).setup().get();
		assertEquals(a.getString(R.string.scriptconfigdeleted, "999 "), ShadowToast.getTextOfLatestToast());
		assertEquals("x;", allScriptsActivityTest.shown(a));

		tap(list(a), 0);
		Intent run = shadowOf(a).getNextStartedActivity();
		assertEquals(launcherActivity.class.getName(), run.getComponent().getClassName());
		// The run intent targets the launcher with the script id inside a scriptid data uri.
		assertEquals("scriptid://scriptid/id/" + x.getId(), run.getDataString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void paidLauncherRunsInTheBackgroundWhenAsked() throws Exception {
		configScript x = allScriptsActivityTest.put(tmp, "x", 0, "/");
		// inited is a private static flag on AuxFragmentActivity, so it is set by reflection with
		// a null receiver; with it set and bg given, the tap sends a broadcast instead of starting
		// an activity.
		Field inited = AuxFragmentActivity.class.getDeclaredField("inited");
		inited.setAccessible(true);
		inited.setBoolean(null, true);
		try {
			Intent in = new Intent().putExtra("scripts", "" + x.getId()).putExtra("bg", true);
			scriptsLauncherActivity a = Robolectric.buildActivity(scriptsLauncherActivity.class, in).setup().get();
			tap(list(a), 0);
			assertNull(shadowOf(a).getNextStartedActivity());
			// The broadcast carries the same scriptid data uri that the foreground run uses.
			Intent sent = shadowOf(a.getApplication()).getBroadcastIntents().get(0);
			assertEquals("os.devwom.smwidgets.ACTION_SHORTCUT_RUN", sent.getAction());
			assertEquals("scriptid://scriptid/id/" + x.getId(), sent.getDataString());
		} finally {
			// Reset in finally so a failed assertion cannot leave the static flag set for later
			// tests.
			inited.setBoolean(null, false);
		}
	}
}
