package os.tools.filterscript;

import android.support.v4.app.Fragment;

import os.tools.scriptmanager.AuxFragmentActivity;

public class allScriptsActivity extends AuxFragmentActivity {

	@Override
	protected Fragment getFragmentInstance() {
		// Hands this activity to the fragment so the fragment can reach its host.
		return new allScriptsActivity$allScriptsActivityFragment(this);
	}
}
