/*
 * Supplies the pager pages, one fragment per TypeFragment constant at the position equal to that
 * constant's ordinal. Each fragment is created on first request and then cached.
 */
package os.tools.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import os.tools.console.consoleActivity;
import os.tools.filterscript.favoritesActivity;
import os.tools.main.launcherActivityReal.TypeFragment;
import os.tools.manager.scriptManagerActivity;

class TabPagerAdapter extends FragmentPagerAdapter {

	final launcherActivityReal host;
	/**
	 * Cache indexed by position; an entry stays null until getItem first asks for it.
	 */
	Fragment[] fragments = new Fragment[TypeFragment.values().length];
	
	TabPagerAdapter(launcherActivityReal host, FragmentManager sfm) {
		super(sfm);
		this.host = host;
	}
	@Override
	public int getCount() {
		return TypeFragment.values().length;
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls getItem only when no fragment is already added for the
		// position; a position that matches no constant would cache and return null.
		if (fragments[position] == null) {
			Fragment f = null;
			if (position == TypeFragment.SCRIPT_MANAGER.ordinal()){
				f = Fragment.instantiate(host, scriptManagerActivity.class.getName(), null);
			}else
			if (position == TypeFragment.FAVORITES.ordinal()){
				f = Fragment.instantiate(host, favoritesActivity.class.getName(), null);
			} else
			if (position == TypeFragment.CONSOLE.ordinal()){
				f = Fragment.instantiate(host, consoleActivity.class.getName(), null);
			}
			fragments[position] = f;
		}
		return fragments[position];
	}
}
