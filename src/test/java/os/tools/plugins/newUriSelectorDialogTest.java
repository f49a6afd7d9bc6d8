/*
 * Exercises the browser's location list and bookmark form under Robolectric, launching
 * launcherActivity with a temporary base directory stored in preferences. Helpers open the
 * locations dialog through the home menu item and always return the latest shown dialog, so each
 * call must follow the action that shows it. Other helpers find a row by name, click a list
 * position, fill name and path then press the positive button, and count the open tabs. The first
 * test carries one bookmark through validation, directory picking, storage in Bookmarks, opening,
 * renaming and deletion. The second expects parseUri to reject an ssh URI.
 */
package os.tools.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import os.tools.main.InfiniteViewPager;
import os.tools.main.SMFragment;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;
import os.tools.utils.floatingDialog;

@RunWith(RobolectricTestRunner.class)
public class newUriSelectorDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FragmentActivity host;
	private SMFragment browser;

	/**
	 * Choosing the home item on the browser fragment shows the locations dialog; the cast holds
	 * only because that dialog is a floatingDialog.
	 */
	private floatingDialog openLocations() {
		browser.onOptionsItemSelected(new RoboMenuItem(R.id.home));
		return (floatingDialog) ShadowDialog.getLatestDialog();
	}

	private static floatingDialog latest() {
		return (floatingDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Rows are built fresh with getView(i, null, l) instead of read from visible children, so the
	 * match works even when the list is not laid out; the name must match exactly, else
	 * AssertionError.
	 */
	private static View row(floatingDialog d, String name) {
		ListView l = d.getItems();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View v = l.getAdapter().getView(i, null, l);
			if (((TextView) v.findViewById(R.id.name)).getText().toString().equals(name))
				return v;
		}
		throw new AssertionError(name + " not listed");
	}

	/**
	 * No view is passed; position and id are both set to which.
	 */
	private static void pick(floatingDialog d, int which) {
		d.getItems().performItemClick(null, which, which);
	}

	private void ok(floatingDialog d, String name, String path) {
		((EditText) d.findViewById(R.id.name)).setText(name);
		((EditText) d.findViewById(R.id.path)).setText(path);
		// button1 is the dialog's positive button.
		d.findViewById(android.R.id.button1).performClick();
	}

	/**
	 * Each opened location adds one child to openedpwd, so the child count is the number of tabs.
	 */
	private int tabs() {
		return ((LinearLayout) browser.findViewById(R.id.openedpwd)).getChildCount();
	}

	@Test
	public void bookmarkStoredListedOpenedEditedDeleted() throws Exception {
		File base = tmp.newFolder("base");
		File docs = tmp.newFolder("docs");
		Context ctx = RuntimeEnvironment.getApplication();
		// commit() stores the base directory synchronously, before the activity is built.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("baseDirPref", base.getAbsolutePath()).commit();
		host = Robolectric.buildActivity(launcherActivity.class, ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())).setup().get();
		// Running queued main-looper work lets the pager set up its current fragment.
		shadowOf(Looper.getMainLooper()).idle();
		browser = ((InfiniteViewPager) host.findViewById(R.id.pager)).getCurrentSMFragment();
		assertEquals(1, tabs());

		// new location: the plugins list, local folders first, then the bookmark form
		openLocations().findViewById(android.R.id.button1).performClick();
		floatingDialog plugins = latest();
		ListView l = plugins.getItems();
		// The first row of the plugins list is the local folders entry, and tapping it opens the
		// bookmark form.
		assertEquals(ctx.getString(R.string.localfolders), ((TextView) l.getAdapter().getView(0, null, l).findViewById(android.R.id.text1)).getText());
		pick(plugins, 0);
		floatingDialog form = latest();

		// empty name or path are refused
		ok(form, "", docs.getPath());
		// An empty name is refused with the setname toast, and an empty path with the
		// selectdirectory toast; the form stays open both times.
		assertEquals(ctx.getString(R.string.setname), ShadowToast.getTextOfLatestToast());
		ok(form, "Docs", "");
		assertEquals(ctx.getString(R.string.selectdirectory), ShadowToast.getTextOfLatestToast());
		assertTrue(form.isShowing());

		// browse fills the path, and the name when it is empty
		((EditText) form.findViewById(R.id.name)).setText("");
		// Browse starts the directory-picking action for a result. The returned file URI fills the
		// path with its path part and, because the name was cleared, the name with the last
		// segment, "docs".
		form.findViewById(R.id.browse).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
		assertEquals("os.devwom.smanager.PICK_DIRECTORY", pick.intent.getAction());
		shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file://" + docs.getPath())));
		assertEquals(docs.getPath(), ((EditText) form.findViewById(R.id.path)).getText().toString());
		assertEquals("docs", ((EditText) form.findViewById(R.id.name)).getText().toString());

		// stored, and opened in a new tab
		form.findViewById(android.R.id.button1).performClick();
		// The bookmark key is the file URI of the folder, the same form the pick result used.
		Uri uri = Uri.parse("file://" + docs.getPath());
		assertEquals("docs", Bookmarks.getConectionName(ctx, uri));
		assertEquals(2, tabs());

		// listed among the locations; a tap opens it
		floatingDialog locations = openLocations();
		assertEquals(uri.toString(), ((TextView) row(locations, "docs").findViewById(R.id.coninfo)).getText());
		row(locations, "docs").performClick();
		assertEquals(3, tabs());

		// edit renames it
		row(openLocations(), "docs").performLongClick();
		pick(latest(), 1);
		ok(latest(), "My docs", docs.getPath() + "/");
		assertEquals("My docs", Bookmarks.getConectionName(ctx, uri));
		// After the edit the latest dialog is the locations list again, and row() fails unless it
		// shows the new name.
		locations = latest();
		row(locations, "My docs");

		// delete removes it
		row(locations, "My docs").performLongClick();
		// Item 0 of the long-click list deletes the bookmark, leaving none stored.
		pick(latest(), 0);
		assertEquals(0, Bookmarks.getConections(ctx).length);
	}

	@Test
	public void aUriNoPluginTakesIsMalformed() throws Exception {
		try {
			PluginManager.parseUri(null, Uri.parse("ssh://host/x"));
			// Reached only when parseUri returns normally instead of throwing MalformedUri.
			fail();
		} catch (PluginInterface.MalformedUri e) {
		}
	}
}
