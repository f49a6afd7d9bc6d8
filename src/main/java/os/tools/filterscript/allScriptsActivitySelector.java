/*
 * Shows the stored scripts in raw mode without the filter box and returns the one the user picks
 * to the calling activity. The hosting activity only creates the page fragment, which keeps a
 * reference to the activity for setting the result and the package name.
 */
package os.tools.filterscript;

import android.support.v4.app.Fragment;
import android.app.Activity;
import android.content.Intent;
import os.tools.main.SMFragment;
import os.tools.scriptmanager.AuxFragmentActivity;
import os.tools.scriptmanager.R;

public class allScriptsActivitySelector extends AuxFragmentActivity {

	@Override
	protected Fragment getFragmentInstance() {
		return new allScriptsActivitySelectorFragment(this);
	}

	public static class allScriptsActivitySelectorFragment extends filterScriptsActivityInterface {
		final private allScriptsActivitySelector selector;
		public allScriptsActivitySelectorFragment(allScriptsActivitySelector selector) {	
			super(0);
			this.selector=selector;
			rawmode=true;
			showFilter=false;
		}	
		@Override
		protected void onEmptyList() {
			// With nothing to choose from, the screen closes after the toast and no result is set.
			SMFragment.Toast.makeText(this,R.string.thereisnodatatodisplay,SMFragment.Toast.LENGTH_LONG).show();
			finish();
		}
		@Override
		protected void onSelectedScript(configScript script) {
			Intent i = new Intent();
			i.putExtra("id",script.getId());
			i.putExtra("alias", script.getAlias());
			i.putExtra("name", script.getRealpath());
			i.putExtra("package", selector.getPackageName());
			// The result is set before finish so the caller gets the id, alias, real path and this
			// package's name with RESULT_OK.
			selector.setResult(Activity.RESULT_OK,i);
			finish();
		}
		@Override
		public boolean onBackPressed() {
			return super.onBackPressed();
		}
	}
}
