/*
 * Stores the user's translations in a private SharedPreferences file named after the default
 * locale string, keyed by string resource name. Newlines are saved as the two characters backslash
 * and n, and getText turns them back into real newlines. A change of default locale switches to a
 * separate file, so texts for each locale are kept apart.
 */
package os.tools.localizer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import java.util.Locale;

import os.tools.localizer.localizator.transRecord;

public class localizerPreferences {
	public static void saveNewText(Context context, transRecord record, String sl) {
		SharedPreferences prefs = context.getSharedPreferences(Locale.getDefault().toString(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// Escapes each newline, so "a" + newline + "b" is stored as the four characters a,
		// backslash, n, b.
		sl=sl.replaceAll("\n", "\\\\n");
		edit.putString(record.id, sl);
		// commit writes synchronously; registered listeners such as localizator are notified of
		// the change.
		edit.commit();
	}

	public static void registerListener(Context context,OnSharedPreferenceChangeListener listener) {
		SharedPreferences prefs = context.getSharedPreferences(Locale.getDefault().toString(), Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}

	public static void unregisterListener(Context context,OnSharedPreferenceChangeListener listener) {
		SharedPreferences prefs = context.getSharedPreferences(Locale.getDefault().toString(), Context.MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}

	public static String getText(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences(Locale.getDefault().toString(), Context.MODE_PRIVATE);
		String sl= prefs.getString(key, null);
		if( sl!=null)
			sl=sl.replaceAll("\\\\n", "\n");
		return sl;
	}

	public static void deleteText(Context context,
			transRecord record) {
		SharedPreferences prefs = context.getSharedPreferences(Locale.getDefault().toString(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// Removing the key makes the activity's listener read null, which clears the record's
		// text.
		edit.remove(record.id);
		edit.commit();
	}

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(Locale.getDefault().toString(), Context.MODE_PRIVATE);
	}
}
