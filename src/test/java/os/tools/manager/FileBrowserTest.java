/*
 * Tests the file browser that other apps start to pick content or directories. start() points the
 * baseDirPref preference at a temporary folder, builds FileBrowser with the given intent and takes
 * its fragment from R.id.auxfragment; the helpers find rows by file name. The tests cover a
 * content pick with its MIME type, row text sizes on an hdpi screen, which pick intents resolve to
 * this activity, and single versus multiple directory picks.
 */
package os.tools.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static os.tools.manager.scriptManagerActivityTest.waitUntil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import os.tools.browser.Fileroot;
import os.tools.scriptmanager.R;

/** The picker other apps start: it hands back what the intent asks for. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FileBrowser host;
	private FileBrowserFragment page;

	/**
	 * Each call builds a new activity and replaces host and page, so later assertions read the
	 * newest one.
	 */
	private void start(File base, Intent intent) {
		Context ctx = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("baseDirPref", base.getAbsolutePath()).commit();
		host = Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
		page = (FileBrowserFragment) host.getSupportFragmentManager().findFragmentById(R.id.auxfragment);
	}

	private ListView list() {
		return (ListView) page.findViewById(R.id.files);
	}

	private int pos(String name) {
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			if (((Fileroot) list().getAdapter().getItem(i)).getName().equals(name))
				return i;
		throw new AssertionError(name);
	}

	private void tap(String name) {
		int p = pos(name);
		// A null view is passed; the click listener works from the position alone.
		list().performItemClick(null, p, p);
	}

	private void longPress(String name) {
		int p = pos(name);
		list().getOnItemLongClickListener().onItemLongClick(list(), null, p, p);
	}

	@Test
	public void getContentReturnsTheTappedFileWithItsType() throws Exception {
		File base = tmp.newFolder("pick");
		try (FileOutputStream o = new FileOutputStream(new File(base, "f.txt"))) {
			o.write("hi".getBytes());
		}
		start(base, new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
		// No result is set before a tap, so the default cancelled code is still in place.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(host).getResultCode());
		// the type shows once the list has looked at the file
		waitUntil(() -> !((Fileroot) list().getAdapter().getItem(pos("f.txt"))).getMime().equals("UND"));

		// The row's type starts as UND and is filled in later, so the tap waits for it to put a
		// real type into the result.
		tap("f.txt");
		assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
		Intent r = shadowOf(host).getResultIntent();
		assertEquals("file://" + base.getAbsolutePath() + "/f.txt", r.getDataString());
		// A .txt file is reported as text/plain.
		assertEquals("text/plain", r.getType());
		assertEquals(true, host.isFinishing());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void rowTextIsItsSpSizeOnADenseScreen() throws Exception {
		File base = tmp.newFolder("dense");
		new File(base, "f.txt").createNewFile();
		start(base, new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
		View row = list().getAdapter().getView(pos("f.txt"), null, list());
		// 9 sp and 7 sp at 1.5 pixels per sp
		assertEquals(14f, ((TextView) row.findViewById(R.id.archive)).getTextSize(), 0.01f);
		// 9 sp times 1.5 is 13.5 and 7 sp is 10.5, yet 14 and 11 are expected, so the row sizes
		// come out rounded up to whole pixels.
		assertEquals(11f, ((TextView) row.findViewById(R.id.lsinfo)).getTextSize(), 0.01f);
	}

	@Test
	public void pickerIntentsWithAStartFolderResolveHere() throws Exception {
		File base = tmp.newFolder("start");
		new File(base, "a").mkdir();
		// Both directory-pick actions from the OpenIntents convention, given a file data uri,
		// resolve to FileBrowser.
		for (String action : new String[] { "org.openintents.action.PICK_DIRECTORY", "org.openintents.action.PICK_DIRECTORIES" })
			assertEquals(FileBrowser.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
					.resolveActivity(new Intent(action, Uri.fromFile(base)), PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
		Intent own = new Intent("os.devwom.smanager.PICK_DIRECTORY", Uri.fromFile(base));
		// The app's own pick action is made explicit with the class it resolves to before
		// starting.
		own.setClassName(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(own, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
		// The base preference points elsewhere, yet folder a is found, so the list opens at the
		// intent's folder.
		start(tmp.newFolder("elsewhere"), own);
		tap("a");
		// After tapping into a, the select button returns the folder now shown.
		page.findViewById(R.id.selectthis).performClick();
		assertEquals("file://" + base.getAbsolutePath() + "/a", shadowOf(host).getResultIntent().getDataString());
	}

	@Test
	public void pickDirectoryReturnsTheCurrentOneAndPickDirectoriesTheMarkedOnes() throws Exception {
		File base = tmp.newFolder("dirs");
		new File(base, "a").mkdir();
		new File(base, "b").mkdir();
		new File(base, "f.txt").createNewFile();
		start(base, new Intent("org.openintents.action.PICK_DIRECTORY", Uri.fromFile(base))
				.putExtra("org.openintents.extra.TITLE", "Where?").putExtra("org.openintents.extra.BUTTON_TEXT", "Here"));
		// The title and button text extras replace the page title and the select button's label.
		assertEquals("Where?", ((TextView) page.findViewById(R.id.smtitle)).getText().toString());
		Button here = (Button) page.findViewById(R.id.selectthis);
		assertEquals("Here", here.getText().toString());

		tap("f.txt");
		// In directory mode a file tap only shows a toast and sets no result.
		assertEquals(host.getString(R.string.filesarenotselectable), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(host).getResultCode());
		tap("a");
		here.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
		assertEquals("file://" + base.getAbsolutePath() + "/a", shadowOf(host).getResultIntent().getDataString());

		// nothing marked: nothing picked
		start(base, new Intent("org.openintents.action.PICK_DIRECTORIES", Uri.fromFile(base)));
		page.findViewById(R.id.selectthis).performClick();
		// With nothing marked, the button cancels and finishes.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(host).getResultCode());
		assertEquals(true, host.isFinishing());

		start(base, new Intent("org.openintents.action.PICK_DIRECTORIES", Uri.fromFile(base)));
		here = (Button) page.findViewById(R.id.selectthis);
		// Without a BUTTON_TEXT extra the button shows the done string.
		assertEquals(host.getString(R.string.done), here.getText().toString());
		// Long presses toggle marks: a on, b on, a off, a on, so both end up marked with b first,
		// which is the order of the result list.
		longPress("a");
		longPress("b");
		longPress("a");
		longPress("a");
		here.performClick();
		Intent r = shadowOf(host).getResultIntent();
		// Several directories come back as ACTION_SEND_MULTIPLE, with their uris in EXTRA_STREAM.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, r.getAction());
		ArrayList<Uri> l = r.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals("[file://" + base.getAbsolutePath() + "/b, file://" + base.getAbsolutePath() + "/a]", l.toString());
	}
}
