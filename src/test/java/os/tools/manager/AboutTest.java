/*
 * Opens the about dialog from the favourites page's options menu and checks its title, how its
 * message begins and two of its link targets. The launcher on its favourites page comes from
 * advancedOptionsDialogTest.favoritesPage.
 */
package os.tools.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

import os.tools.filterscript.favoritesActivity;
import os.tools.main.InfiniteViewPager;
import os.tools.scriptmanager.R;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void aboutShowsVersionAndLinks() {
		FragmentActivity host = advancedOptionsDialogTest.favoritesPage();
		favoritesActivity page = (favoritesActivity) ((InfiniteViewPager) host.findViewById(R.id.pager)).getCurrentSMFragment();
		// A RoboMenuItem carrying only the about id is enough to reach the page's menu handler.
		page.onOptionsItemSelected(new RoboMenuItem(R.id.about));

		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.getString(R.string.about) + " " + host.getString(R.string.zt_app_name), shadowOf(d).getTitle());
		// The message is the dialog's custom view, a TextView whose text carries URLSpan links.
		TextView msg = (TextView) shadowOf(d).getView();
		String text = msg.getText().toString();
		assertTrue(text, text.startsWith("Version: 1.0 (Ads)." + host.getString(R.string.getpro)));
		Set<String> urls = new HashSet<String>();
		// Collecting the span targets into a set makes the check independent of their order and of
		// any extra links.
		for (URLSpan u : ((Spanned) msg.getText()).getSpans(0, text.length(), URLSpan.class))
			urls.add(u.getURL());
		assertTrue(urls.toString(), urls.contains("https://play.google.com/store/apps/details?id=os.tools.scriptmanagerpro"));
		assertTrue(urls.toString(), urls.contains("http://help-pages.example/"));
	}
}
