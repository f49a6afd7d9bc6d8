/*
 * Drives the favourites page inside the launcher activity under Robolectric. Folders and scripts
 * are written to the database first. start() then sets the preference that makes the launcher open
 * on that page, and takes the current fragment from its pager. The helpers find rows by alias so
 * that taps and long presses hit the right position. One test walks folders two levels down and
 * back, opens a script dialog and runs scripts. The other uses edit mode to reorder, add a folder,
 * rename, move and unfavourite, then restarts to check that the changes were stored.
 */
package os.tools.filterscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import os.tools.main.InfiniteViewPager;
import os.tools.manager.scriptDialog;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;
import os.tools.utils.InputDialog;
import os.tools.utils.floatingDialog;

@RunWith(RobolectricTestRunner.class)
public class favoritesActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FragmentActivity host;
	private favoritesActivity page;

	/** The launcher, started on its favourites page as the "favorites" preference asks. */
	private void start() {
		Context ctx = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the value is in place before the launcher reads it
		// during setup.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("favorites", true).commit();
		host = Robolectric.buildActivity(launcherActivity.class, ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())).setup().get();
		// Runs pending main-looper work so the pager has set its current page before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		page = (favoritesActivity) ((InfiniteViewPager) host.findViewById(R.id.pager)).getCurrentSMFragment();
	}

	private String shown() {
		ListView l = page.Scripts;
		String s = "";
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			s += ((configScript) l.getAdapter().getItem(i)).getAlias() + ";";
		return s;
	}

	private int row(String alias) {
		for (int i = 0; i < page.Scripts.getAdapter().getCount(); i++)
			if (((configScript) page.Scripts.getAdapter().getItem(i)).getAlias().equals(alias))
				return i;
		// The message carries the whole listing, so a failure shows which aliases were there
		// instead.
		throw new AssertionError(alias + " not in " + shown());
	}

	private void tap(String alias) {
		int i = row(alias);
		page.Scripts.performItemClick(page.Scripts.getChildAt(i), i, i);
	}

	private void longPress(String alias) {
		int i = row(alias);
		// The listener is called directly because the list has no public way to perform an item
		// long click.
		page.Scripts.getOnItemLongClickListener().onItemLongClick(page.Scripts, page.Scripts.getChildAt(i), i, i);
	}

	/**
	 * Walks the view tree depth first; a match returns only from that branch, so every TextView
	 * with the text is clicked, not just the first one found.
	 */
	private static void clickText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			v.performClick();
			return;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				clickText(((ViewGroup) v).getChildAt(i), text);
	}

	private configScript one, two;

	/**
	 * Two nested folders and five scripts: one, two, inner and deep are favourites, while zero
	 * carries only the root flag and so never shows on the page.
	 */
	private void folders() throws Exception {
		configScriptDB db = new configScriptDB(RuntimeEnvironment.getApplication());
		db.addFolder("/f1");
		db.addFolder("/f1/f2");
		db.close();
		one = allScriptsActivityTest.put(tmp, "one", configScriptFlags.FAVORITE, "/");
		two = allScriptsActivityTest.put(tmp, "two", configScriptFlags.FAVORITE | configScriptFlags.RUN_AS_ROOT, "/");
		allScriptsActivityTest.put(tmp, "zero", configScriptFlags.RUN_AS_ROOT, "/");
		allScriptsActivityTest.put(tmp, "inner", configScriptFlags.FAVORITE, "/f1");
		allScriptsActivityTest.put(tmp, "deep", configScriptFlags.FAVORITE, "/f1/f2");
	}

	@Test
	public void showsFavouritesAndFoldersTwoLevelsDeep() throws Exception {
		folders();
		start();
		// At the root the folder f1 comes before the scripts one and two, and zero is absent
		// because it is not a favourite.
		assertEquals("f1;one;two;", shown());
		assertFalse("an intent naming only the activity", page.parseIntent(new Intent(host, launcherActivity.class)));

		tap("f1");
		assertEquals("f2;inner;", shown());
		tap("f2");
		assertEquals("deep;", shown());
		// The title ends with the full path of the folder being shown.
		assertTrue(((TextView) page.getView().findViewById(R.id.smtitle)).getText().toString().endsWith(" /f1/f2"));
		// Back goes up one folder level instead of leaving the page.
		host.onBackPressed();
		assertEquals("f2;inner;", shown());

		tap("inner");
		assertTrue(ShadowDialog.getLatestDialog() instanceof scriptDialog);
		host.onBackPressed();
		assertEquals("f1;one;two;", shown());

		// the row's run icon, and a tap with the single-touch preference, run it in the console
		page.Scripts.getAdapter().getView(row("one"), null, page.Scripts).findViewById(R.id.dorunlayout).performClick();
		// The console run is started with an action built from the script's id.
		assertEquals("script:" + one.getId(), shadowOf(host).getNextStartedActivity().getAction());
		// With singletouchfav set, a plain tap on a script row starts the same kind of run intent
		// as the run icon.
		PreferenceManager.getDefaultSharedPreferences(host).edit().putBoolean("singletouchfav", true).commit();
		tap("two");
		assertEquals("script:" + two.getId(), shadowOf(host).getNextStartedActivity().getAction());
	}

	/** Types the text into the input dialog shown last and presses its OK. */
	private void input(String text) {
		InputDialog in = (InputDialog) ShadowDialog.getLatestDialog();
		in.setText(text);
		// The OK button is found by its visible text within the dialog window's view tree.
		clickText(in.getWindow().getDecorView(), host.getString(R.string.ok));
	}

	/** Long-presses the row and picks the menu entry: 0 move to, 1 rename, 2 unfavourite. */
	private void menu(String alias, int which) {
		longPress(alias);
		((floatingDialog) ShadowDialog.getLatestDialog()).getItems().performItemClick(null, which, which);
	}

	@Test
	public void editModeMovesRenamesAndUnfavourites() throws Exception {
		folders();
		start();
		// The edit item of the host's options menu switches the page into edit mode and shows its
		// edit bar.
		shadowOf(host).clickMenuItem(R.id.edit);
		assertEquals(View.VISIBLE, page.findViewById(R.id.edit).getVisibility());

		// the first row is selected: down moves it, and the new order is stored at once
		page.findViewById(R.id.down).performClick();
		assertEquals("one;f1;two;", shown());
		page.findViewById(R.id.newfolder).performClick();
		// The new folder lands right after the selected row, which is f1, now at index 1 after the
		// move down.
		input("g");
		assertEquals("one;f1;g;two;", shown());

		menu("two", 1);
		input("three");
		// Renaming keeps the row in place under its new alias.
		assertEquals("one;f1;g;three;", shown());

		menu("three", 0);
		assertEquals(View.VISIBLE, page.findViewById(R.id.movetofolder).getVisibility());
		// In move mode, tapping a folder opens it as the target, and paste then puts the script
		// there, so g holds only three.
		tap("g");
		page.findViewById(R.id.paste).performClick();
		assertEquals("three;", shown());
		// Back to the root, where three no longer shows.
		host.onBackPressed();
		assertEquals("one;f1;g;", shown());

		menu("one", 2);
		// Unfavouriting asks for confirmation; idling the looper lets the refresh posted after the
		// positive button run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("f1;g;", shown());

		page.findViewById(R.id.done).performClick();
		assertEquals(View.GONE, page.findViewById(R.id.edit).getVisibility());
		// A second start builds a fresh launcher, so this listing comes from stored data rather
		// than from the old adapter.
		start();
		assertEquals("f1;g;", shown());
		configScript moved = configScriptDB.getRecord(host, two.getRealpath());
		assertEquals("three", moved.getAlias());
		assertEquals("/g", moved.getParent());
		// Favourite was the only flag of one, so unfavouriting leaves its flags at zero.
		assertEquals(0, configScriptDB.getRecord(host, one.getRealpath()).getFlags());
	}
}
