/*
 * Shows a screen's help as a dialog, where each ht constant pairs a title string resource with a
 * text string resource.
 */
package os.tools.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;

import os.tools.scriptmanager.R;

/** The help of each screen. */
public final class Help {

	public enum ht {
		FAVORITES(R.string.help_favorites_title, R.string.help_favorites),
		BROWSER(R.string.help_browser_title, R.string.help_browser);

		final int title, text;

		ht(int title, int text) {
			this.title = title;
			this.text = text;
		}
	}

	private Help() {
	}

	public static void showHelp(Context context, ht topic) {
		// The text resource is parsed as HTML, so it may hold markup; the OK button only closes
		// the dialog.
		new AlertDialog.Builder(context).setTitle(topic.title)
				.setMessage(Html.fromHtml(context.getString(topic.text)))
				.setPositiveButton(R.string.ok, null).show();
	}
}
