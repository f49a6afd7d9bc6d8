/*
 * Tests for the all-scripts list under Robolectric: scripts are written straight into the script
 * database, the activity is built through its full lifecycle, and the aliases its list adapter
 * holds are read back in order. One test drives the flag filter from the filter bar and then from
 * the legend dialog's checkboxes. The other checks that renaming a file or a directory onto its
 * own path keeps the stored record. The put and shown helpers are static, so other tests in the
 * package reuse them.
 */
package os.tools.filterscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import os.tools.scriptmanager.R;
import os.tools.utils.floatingDialog;

@RunWith(RobolectricTestRunner.class)
public class allScriptsActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Stores a script as the script dialog's save does. */
	static configScript put(TemporaryFolder tmp, String alias, int flags, String parent) throws Exception {
		// Each script gets its own empty file in the temporary folder, named after its alias, so
		// aliases must differ within one test.
		configScript c = new configScript(tmp.newFile(alias + ".sh").getAbsolutePath(), alias, flags, "", parent, Integer.MAX_VALUE, false);
		configScriptDB.putRecord(RuntimeEnvironment.getApplication(), c);
		return c;
	}

	/** The aliases the list shows, in order. */
	static String shown(FragmentActivity a) {
		ListView l = (ListView) a.findViewById(R.id.scripts);
		// The aliases are joined with a trailing separator, so three rows give
		// "A_fav;b_boot;c_net;" and an empty list gives an empty string.
		String s = "";
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			s += ((configScript) l.getAdapter().getItem(i)).getAlias() + ";";
		return s;
	}

	@Test
	public void listsEveryScriptFilteredByTheFlagBar() throws Exception {
		put(tmp, "b_boot", configScriptFlags.RUN_AT_BOOT, "/");
		put(tmp, "A_fav", configScriptFlags.FAVORITE, "/");
		put(tmp, "c_net", configScriptFlags.RUN_AT_NETWORK, "/");
		configScriptDB db = new configScriptDB(RuntimeEnvironment.getApplication());
		// The folder record is added, yet the first expected string holds only the three scripts,
		// so this list leaves folders out.
		db.addFolder("/folder");
		db.close();
		allScriptsActivity a = Robolectric.buildActivity(allScriptsActivity.class).setup().get();
		assertEquals("A_fav;b_boot;c_net;", shown(a));

		// Tapping the boot flag in the bar narrows the list to scripts carrying that flag.
		a.findViewById(R.id.Vrunatboot).performClick();
		assertEquals("b_boot;", shown(a));

		// the legend's checkboxes change the same filter, applied on OK
		a.findViewById(R.id.help).performClick();
		floatingDialog legend = (floatingDialog) ShadowDialog.getLatestDialog();
		ListView rows = legend.getItems();
		int fav = 3; // scriptmoreptions: boot, network, wake lock, favourite...
		CheckBox c = (CheckBox) rows.getAdapter().getView(fav, null, rows).findViewById(R.id.item);
		assertEquals(a.getString(R.string.favorite), c.getText().toString());
		// Favourite is added on top of the boot filter already set from the bar, and after OK both
		// A_fav and b_boot show, so a script matching any selected flag is listed.
		c.setChecked(true);
		// button1 is the dialog's positive button; the list is filtered again only once it is
		// pressed.
		legend.findViewById(android.R.id.button1).performClick();
		assertEquals("A_fav;b_boot;", shown(a));
	}

	@Test
	public void renamingAFileOrFolderToItsOwnNameKeepsItsScripts() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		configScript c = put(tmp, "same", configScriptFlags.FAVORITE, "/");
		// Renaming a path onto itself must neither drop nor move the record: it is still found
		// under the same path and alias.
		configScriptDB.rename(ctx, c.getRealpath(), c.getRealpath());
		assertTrue(configScriptDB.isConfigured(ctx, c.getRealpath(), "same"));
		String dir = tmp.getRoot().getAbsolutePath();
		// The same check for a directory: the temporary root holds the script's file, so the
		// record's path lies inside the renamed directory.
		configScriptDB.renameDirectory(ctx, dir, dir);
		assertTrue(configScriptDB.isConfigured(ctx, c.getRealpath(), "same"));
	}
}
