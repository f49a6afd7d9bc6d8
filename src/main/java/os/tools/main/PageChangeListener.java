/*
 * Keeps the activity in step with the pager: each selected page is recorded as where the console
 * was opened from, and it becomes the page notified as shown while the others are told they are
 * hidden.
 */
package os.tools.main;

import android.support.v4.view.ViewPager.OnPageChangeListener;

class PageChangeListener implements OnPageChangeListener {

	final launcherActivityReal host;
	
	PageChangeListener(launcherActivityReal host) {
		this.host = host;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int position) {
		// save last page from value to compare with
		host.setLaunchedConsoleFrom(position);
		host.notifyShowingFragment(position);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
