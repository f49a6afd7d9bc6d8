/*
 * Opens the favourites page through a helper in advancedOptionsDialogTest and selects its help
 * menu item. It then checks that the dialog shows the favourites help title and the help text
 * rendered from HTML.
 */
package os.tools.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.text.Html;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import os.tools.filterscript.favoritesActivity;
import os.tools.main.InfiniteViewPager;
import os.tools.manager.advancedOptionsDialogTest;
import os.tools.scriptmanager.R;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Test
	public void helpShowsTheTopicText() {
		FragmentActivity host = advancedOptionsDialogTest.favoritesPage();
		favoritesActivity page = (favoritesActivity) ((InfiniteViewPager) host.findViewById(R.id.pager)).getCurrentSMFragment();
		page.onOptionsItemSelected(new RoboMenuItem(R.id.help));

		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.getString(R.string.help_favorites_title), shadowOf(d).getTitle());
		// The message is compared as plain text after Html.fromHtml, so the markup in the string
		// resource is not part of what is matched.
		assertEquals(Html.fromHtml(host.getString(R.string.help_favorites)).toString(), shadowOf(d).getMessage().toString());
	}
}
