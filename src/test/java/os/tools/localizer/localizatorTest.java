/*
 * Runs the translation screen end to end. It lists the app's strings that lack a text for the
 * current locale and takes a typed translation in a dialog. That text is stored in shared
 * preferences named after the locale, written with the others to an XML file offered by mail, and
 * deleted again. Each step is checked through the adapter's transRecord rows and the dialog shown
 * last.
 */
package os.tools.localizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import os.tools.scriptmanager.R;
import os.tools.utils.floatingDialog;

@RunWith(RobolectricTestRunner.class)
public class localizatorTest {

	/**
	 * A row is a transRecord with its string id, its default text defecto and its translated text
	 * local.
	 */
	private static localizator.transRecord row(ListView list, int i) {
		return (localizator.transRecord) list.getAdapter().getItem(i);
	}

	@Test
	public void translateSaveDeleteAndSend() throws Exception {
		localizator a = Robolectric.buildActivity(localizator.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.strings);
		// every app string (but zt_ ones) is untranslated in the default locale
		int n = list.getAdapter().getCount();
		// More than 50 rows only shows that the full string table was loaded.
		assertTrue(n > 50);
		for (int i = 0; i < n; i++)
			assertFalse(row(list, i).id.startsWith("zt_"));

		// tap the first row, type a text and save it
		localizator.transRecord first = row(list, 0);
		// getView builds a fresh row view; clicking it opens the edit dialog for that record.
		list.getAdapter().getView(0, null, list).performClick();
		floatingDialog d = (floatingDialog) ShadowDialog.getLatestDialog();
		assertEquals(first.defecto, ((TextView) d.findViewById(R.id.defecto)).getText().toString());
		((EditText) d.findViewById(R.id.local)).setText("Hola\nmundo");
		d.findViewById(android.R.id.button1).performClick();
		// Idling lets the work posted by the save run before the preferences and the list are
		// read.
		ShadowLooper.idleMainLooper();

		String locale = Locale.getDefault().toString();
		SharedPreferences p = a.getSharedPreferences(locale, Context.MODE_PRIVATE);
		// The stored value has the newline escaped as backslash n, while the row keeps the real
		// newline.
		assertEquals("Hola\\nmundo", p.getString(first.id, null));
		// the translated row goes last and the dialog moves on to the next untranslated one
		assertEquals("Hola\nmundo", row(list, n - 1).local);
		floatingDialog next = (floatingDialog) ShadowDialog.getLatestDialog();
		assertTrue(next.isShowing());
		assertEquals(row(list, 0).defecto, ((TextView) next.findViewById(R.id.defecto)).getText().toString());
		// button2 closes the follow-up dialog without saving anything.
		next.findViewById(android.R.id.button2).performClick();

		// send: <locale>.xml in the external cache, offered by mail
		a.findViewById(R.id.send).performClick();
		floatingDialog thanks = (floatingDialog) ShadowDialog.getLatestDialog();
		// The XML file is written and the chooser started only after the thank-you dialog's
		// positive button.
		thanks.findViewById(android.R.id.button1).performClick();
		File xml = new File(Environment.getExternalStorageDirectory(), "Android/data/" + a.getPackageName() + "/cache/" + locale + ".xml");
		String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		// The escaped form from the preferences goes into the XML unchanged.
		assertTrue(text, text.contains("<string name=\"" + first.id + "\">Hola\\nmundo</string>"));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Translation texts to " + locale, mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// delete the translation from its row
		list.getAdapter().getView(n - 1, null, list).performClick();
		floatingDialog del = (floatingDialog) ShadowDialog.getLatestDialog();
		assertEquals(first.defecto, ((TextView) del.findViewById(R.id.defecto)).getText().toString());
		del.findViewById(R.id.delete).performClick();
		assertNull(p.getString(first.id, null));
		// Deleting clears both the stored preference and the local field of the very record object
		// taken before the edit.
		assertNull(first.local);
		// the next tap opens the tapped record, not the closed dialog
		list.getAdapter().getView(1, null, list).performClick();
		assertEquals(row(list, 1).defecto, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.defecto)).getText().toString());
	}
}
