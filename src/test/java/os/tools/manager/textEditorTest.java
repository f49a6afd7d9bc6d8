/*
 * Tests the text editor activity under Robolectric. open() launches it with a VIEW intent on a
 * file URI and keeps the SMFragment from the aux fragment slot, whose views the tests then drive.
 * One test reads a script into the editor, saves through the menu, shares it, and answers the
 * back-press dialog to save pending changes. The other opens a file that does not exist.
 */
package os.tools.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import os.tools.main.SMFragment;
import os.tools.scriptmanager.R;

/** The built-in editor, opened by a VIEW intent on a text file. */
@RunWith(RobolectricTestRunner.class)
public class textEditorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private textEditor host;
	private SMFragment page;

	/**
	 * setup() takes the activity through create, start and resume, so the fragment is attached
	 * before it is looked up; call this before touching host or page.
	 */
	private void open(File f) {
		host = Robolectric.buildActivity(textEditor.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).setup().get();
		page = (SMFragment) host.getSupportFragmentManager().findFragmentById(R.id.auxfragment);
	}

	@Test
	public void opensEditsSavesSharesAndAsksBeforeLeavingChanges() throws Exception {
		File f = tmp.newFile("t.sh");
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write("echo a\n".getBytes());
		}
		open(f);
		EditText et = (EditText) page.findViewById(R.id.editor);
		assertEquals("echo a\n", et.getText().toString());
		assertEquals("t.sh", ((TextView) page.findViewById(R.id.smtitle)).getText().toString());

		// The save menu item writes the edited text back to the same file, so reading its bytes
		// shows the new content.
		et.setText("echo b\n");
		shadowOf(host).clickMenuItem(R.id.save);
		assertEquals("echo b\n", new String(Files.readAllBytes(f.toPath())));

		shadowOf(host).clickMenuItem(R.id.share);
		// The started intent wraps the real SEND intent under EXTRA_INTENT, as a chooser does, so
		// the extra is unpacked first.
		Intent send = (Intent) shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("file://" + f.getAbsolutePath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		// With unsaved text, back press shows a dialog; button1 is its positive button, which
		// saves and then finishes the activity.
		et.setText("echo c\n");
		host.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		assertEquals("echo c\n", new String(Files.readAllBytes(f.toPath())));
		assertTrue(host.isFinishing());
	}

	@Test
	public void aFileThatCannotBeReadClosesTheEditor() throws Exception {
		// The file is never created, so reading it fails.
		open(new File(tmp.getRoot(), "missing.txt"));
		assertEquals("Unable read file", ShadowToast.getTextOfLatestToast());
		assertTrue(host.isFinishing());
	}
}
