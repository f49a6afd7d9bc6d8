/*
 * Hands the activity a script-list fragment built with flag value 0 (the favorites screen passes
 * FAVORITE), in raw mode with the filter visible.
 */
package os.tools.filterscript;

import android.support.v4.app.Fragment;

import os.tools.scriptmanager.AuxFragmentActivity;

public class allScriptsActivity extends AuxFragmentActivity {

	@Override
	protected Fragment getFragmentInstance() {
		return new allScriptsActivity.allScriptsActivityFragment(this);
	}

	static class allScriptsActivityFragment
	    extends filterScriptsActivityInterface
	{
		final private allScriptsActivity activity;

		public allScriptsActivityFragment(allScriptsActivity activity)
		{
			super(0);
			this.activity = activity;
			rawmode = true;
			showFilter = true;
		}

		@Override
		protected void onEmptyList()
		{
			// When nothing matches, the empty-list view is shown.
			setShowEmptyList(true);
		}
	}
}
