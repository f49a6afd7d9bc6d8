/*
 * Drives the Preferences activity under Robolectric the way a user would. Each step taps a
 * preference row, answers whatever picker, dialog or list it opens, then reads the stored value
 * back through Preferences' static getters and checks the row's title or summary. Both tap
 * overloads find a row by object identity in a screen's root adapter and click its position. The
 * last test flips a static flag on AuxFragmentActivity by reflection so the same settings can be
 * compared with the flag off and on, and it resets the flag in finally.
 */
package os.tools.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import os.tools.console.PaintRenderer;
import os.tools.console.fontSizeCols;
import os.tools.localizer.localizator;
import os.tools.scriptmanager.AuxFragmentActivity;
import os.tools.scriptmanager.R;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/**
	 * setup() runs create, start and resume. Idling the main looper then runs whatever those
	 * posted, so rows, titles and summaries are in place before any check reads them.
	 */
	private static Preferences open() {
		Preferences a = Robolectric.buildActivity(Preferences.class).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** Taps the row of the preference in the list that shows the screen, as a user does. */
	private static void tap(PreferenceScreen screen, ListView list, Preference p) {
		// The adapter index is the position that performItemClick needs. Comparing with == matches
		// this very Preference object, so two rows with equal text cannot be confused.
		ListAdapter ad = screen.getRootAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (ad.getItem(i) == p) {
				// No row view is passed; ListView dispatches the click by position and id, and the
				// id is given as the position.
				list.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		// A preference inside a nested PreferenceScreen is not in the top screen's adapter and
		// lands here. tapPushPin opens the nested screen first for that reason.
		fail(p.getKey() + " not listed");
	}

	private static void tap(Preferences a, String key) {
		tap(a.getPreferenceScreen(), a.getListView(), a.findPreference(key));
	}

	@Test
	public void settingsChangeWhatTheyDrive() {
		// The size is stored before the activity opens, so the screen is built from a value that
		// is already saved.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("con_fontsize", "30").commit();
		Preferences a = open();

		// base dir through the directory picker
		tap(a, "baseDirPref");
		// The picker is started for a result. The shadow records it so the test can answer it
		// below.
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(FileBrowser.class.getName(), pick.intent.getComponent().getClassName());
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///data/myscripts")));
		assertEquals("/data/myscripts", Preferences.getBaseDir(a));
		assertEquals("/data/myscripts", a.findPreference("baseDirPref").getSummary());

		// English: stored, and the restart it needs is offered
		tap(a, "useenglish");
		assertTrue(Preferences.getUseEnglish(a));
		// The latest alert is titled with R.string.kill, which is the restart offer that switching
		// language brings up.
		assertEquals(a.getString(R.string.kill), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// console font size from the font list
		tap(a, "con_fontsize");
		// Item 0 of the font dialog must correspond to entry 0 of getAvailablesFonts. Clicking it
		// must store that entry's fontSize and put the composeFSInfo text into the row title.
		fontSizeCols fsc = (fontSizeCols) PaintRenderer.getAvailablesFonts(a).get(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(fsc.fontSize, Preferences.getFontSize(a));
		assertTrue(a.findPreference("con_fontsize").getTitle().toString().contains(PaintRenderer.composeFSInfo(fsc.fontSize, fsc.nColsPor)));

		// console key size dialog
		tap(a, "con_keysize");
		// The key-size dialog is recognised by the presence of its R.id.ancho view.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ancho));

		// console history lines
		EditTextPreference lines = (EditTextPreference) a.findPreference("con_maxlines");
		// With nothing stored the title ends in the "unlimited" text. After 500 is saved the same
		// title ends in " 500".
		assertEquals(a.getString(R.string.con_historysize) + " " + a.getString(R.string.unlimited), lines.getTitle());
		tap(a, "con_maxlines");
		// Text is set straight into the preference's EditText, and the dialog's positive button
		// confirms it as a user would. Idling lets the change listener update the title.
		lines.getEditText().setText("500");
		((AlertDialog) lines.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(500, Preferences.getConMaxLines(a));
		assertEquals(a.getString(R.string.con_historysize) + " 500", lines.getTitle());

		// the translating entry opens the localizer
		tap(a, "translate");
		// The translate entry uses a plain startActivity, not one for a result.
		assertEquals(localizator.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** On a 3x screen a 90x90 px key takes the largest text its height allows: 29 sp (87 px). */
	@Test
	@Config(qualifiers = "xxhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void keyTextFillsTheKeyOnADenseScreen() {
		// The size is stored as "WIDTHxHEIGHT" text under Preferences.CON_KEYSIZE. NATIVE graphics
		// mode gives real font measurement, and the xxhdpi qualifier gives a density of 3.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(Preferences.CON_KEYSIZE, "90x90").commit();
		// The expected value is 80% of 29 in integer arithmetic: 29 * 8 / 10 = 232 / 10 = 23.
		assertEquals(29 * 8 / 10, Preferences.getConsoleKeyTextSizeSp(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void defaultEditorIsPickedAmongTextApps() {
		Preferences a = open();
		// the app's own text editor is the one app here that views text
		tap(a, "defaulteditor");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser lists exactly one app.
		assertEquals(1, d.getListView().getAdapter().getCount());
		shadowOf(d).clickOnItem(0);
		// Picking that app stores its package name, which here is the app's own package.
		assertEquals(a.getPackageName(), Preferences.getDefaultEditor(a));

		tap(a, "defaulteditor");
		// The positive button of the same chooser clears the choice, and the stored value becomes
		// "".
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("", Preferences.getDefaultEditor(a));
	}

	@Test
	public void paidOnlySettingsFollowThePaidCheck() throws Exception {
		Preferences a = open();
		Preference vibrate = a.findPreference("vibrate_bg_shortcut");
		// With the flag off the setting is disabled and its summary ends in the onlyproversion
		// text.
		assertFalse(vibrate.isEnabled());
		assertTrue(vibrate.getSummary().toString().endsWith(a.getString(R.string.onlyproversion)));
		tapPushPin(a);
		// Tapping the push-pin checkbox only shows a toast and leaves the box unchecked.
		assertEquals(a.getString(R.string.onlyproversion), ShadowToast.getTextOfLatestToast());
		assertFalse(((CheckBoxPreference) a.findPreference("showpushpin")).isChecked());

		// AuxFragmentActivity.inited is a private static field, set through reflection. The
		// activity is opened again afterwards so the screen is rebuilt while the flag is on.
		java.lang.reflect.Field inited = AuxFragmentActivity.class.getDeclaredField("inited");
		inited.setAccessible(true);
		inited.set(null, true);
		try {
			a = open();
			assertTrue(a.findPreference("vibrate_bg_shortcut").isEnabled());
			tapPushPin(a);
			assertTrue(((CheckBoxPreference) a.findPreference("showpushpin")).isChecked());
			assertTrue(Preferences.getShowPushPin(a));
		} finally {
			// The flag is static and would otherwise stay on for later tests run in the same class
			// loader.
			inited.set(null, false);
		}
	}

	/**
	 * showpushpin sits in the nested keys_preference_screen. Tapping that screen opens a dialog,
	 * and the dialog's android.R.id.list shows the nested rows, which are then tapped through the
	 * nested screen's own adapter.
	 */
	private static void tapPushPin(Preferences a) {
		tap(a, "keys_preference_screen");
		PreferenceScreen keys = (PreferenceScreen) a.findPreference("keys_preference_screen");
		ListView list = (ListView) keys.getDialog().findViewById(android.R.id.list);
		tap(keys, list, a.findPreference("showpushpin"));
	}
}
