/*
 * Exercises scriptDialog, which edits the stored configuration of one script path: aliases, line
 * arguments, flags and the executable choice, kept in configScriptDB. Each alias has its own
 * record, listed in R.id.aliases and reloaded by tapping it. The dialog is built on the
 * auxfragment page of an allScriptsActivity, cast to externalROModifierIface. One test follows a
 * script from first save to deletion and reopening; the other checks the not-found marker. The
 * TemporaryFolder rule gives each test a fresh directory that is deleted afterwards.
 */
package os.tools.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import os.tools.filterscript.allScriptsActivity;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.filterscript.configScriptFlags;
import os.tools.scriptmanager.R;

@RunWith(RobolectricTestRunner.class)
public class scriptDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads the text of any TextView in the dialog by id.
	 */
	private static String text(scriptDialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * Joins the alias list entries, each followed by ";". So "" means an empty list and "greet;"
	 * means one alias.
	 */
	private static String aliases(scriptDialog d) {
		ListView l = (ListView) d.findViewById(R.id.aliases);
		String s = "";
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			s += l.getAdapter().getItem(i) + ";";
		return s;
	}

	@Test
	public void configuresAScriptSavesReopensAndDeletes() throws Exception {
		// newFile creates the file, empty, so the dialog sees an existing path and leaves
		// notexists blank.
		String path = tmp.newFile("hello.sh").getAbsolutePath();
		allScriptsActivity a = Robolectric.buildActivity(allScriptsActivity.class).setup().get();
		externalROModifierIface page = (externalROModifierIface) a.getSupportFragmentManager().findFragmentById(R.id.auxfragment);

		scriptDialog d = new scriptDialog(page, path);
		d.show();
		assertEquals(path, text(d, R.id.title));
		assertEquals("", text(d, R.id.notexists));
		// Before anything is saved, the alias field starts with the file name.
		assertEquals("hello.sh", text(d, R.id.alias));

		// an empty alias is refused and the old one put back
		((EditText) d.findViewById(R.id.alias)).setText("");
		d.findViewById(R.id.save).performClick();
		assertEquals(a.getString(R.string.bt_definealias), ShadowToast.getTextOfLatestToast());
		assertEquals("hello.sh", text(d, R.id.alias));
		assertFalse(configScriptDB.isConfigured(a, path, null));

		((EditText) d.findViewById(R.id.alias)).setText("greet");
		((EditText) d.findViewById(R.id.lineArgs)).setText("-v x");
		// Each click toggles one flag. The stored flags must come out as the OR of RUN_AS_ROOT,
		// FAVORITE and IS_EXECUTABLE.
		d.findViewById(R.id.Vrunasroot).performClick();
		d.findViewById(R.id.Vrunfavorite).performClick();
		((RadioGroup) d.findViewById(R.id.scriptexecutable)).check(R.id.isexecutable);
		d.findViewById(R.id.save).performClick();

		configScript stored = configScriptDB.getRecord(a, path);
		assertEquals("greet", stored.getAlias());
		assertEquals("-v x", stored.getArgs());
		assertEquals(configScriptFlags.RUN_AS_ROOT | configScriptFlags.FAVORITE | configScriptFlags.IS_EXECUTABLE, stored.getFlags());
		assertEquals("greet;", aliases(d));

		// a new alias takes the file name, and is listed beside the first once saved
		d.findViewById(R.id.newalias).performClick();
		assertEquals("hello.sh", text(d, R.id.alias));
		d.findViewById(R.id.save).performClick();
		assertEquals("greet;hello.sh;", aliases(d));
		// tapping an alias loads its record
		((ListView) d.findViewById(R.id.aliases)).performItemClick(null, 0, 0);
		assertEquals("greet", text(d, R.id.alias));
		assertEquals("-v x", text(d, R.id.lineArgs));
		((ListView) d.findViewById(R.id.aliases)).performItemClick(null, 1, 1);
		assertEquals("", text(d, R.id.lineArgs));
		// Delete is enabled with the second alias selected. After deleting it, one alias is left
		// and the button is disabled.
		assertTrue(d.findViewById(R.id.deletealias).isEnabled());
		d.findViewById(R.id.deletealias).performClick();
		assertEquals("greet;", aliases(d));
		assertFalse(d.findViewById(R.id.deletealias).isEnabled());
		d.findViewById(R.id.exit).performClick();
		assertFalse(d.isShowing());

		// reopening shows what was saved
		scriptDialog again = new scriptDialog(page, path);
		again.show();
		assertEquals("greet", text(again, R.id.alias));
		assertEquals("-v x", text(again, R.id.lineArgs));
		assertEquals(R.id.isexecutable, ((RadioGroup) again.findViewById(R.id.scriptexecutable)).getCheckedRadioButtonId());
		assertEquals(stored.getFlags(), ((scriptFlagSelector) again.findViewById(R.id.flags)).getFlags());

		// Deleting the configuration closes the dialog and removes the path's record.
		again.findViewById(R.id.deleteconfig).performClick();
		assertFalse(again.isShowing());
		assertFalse(configScriptDB.isConfigured(a, path, null));
	}

	@Test
	public void missingFileIsMarked() {
		allScriptsActivity a = Robolectric.buildActivity(allScriptsActivity.class).setup().get();
		externalROModifierIface page = (externalROModifierIface) a.getSupportFragmentManager().findFragmentById(R.id.auxfragment);
		// The path lies inside the temporary folder but is never created, so the dialog marks it
		// with the filenotfound text.
		scriptDialog d = new scriptDialog(page, new File(tmp.getRoot(), "gone.sh").getAbsolutePath());
		d.show();
		assertEquals(a.getString(R.string.filenotfound), text(d, R.id.notexists));
	}
}
