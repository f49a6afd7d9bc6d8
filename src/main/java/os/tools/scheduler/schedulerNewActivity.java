package os.tools.scheduler;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import os.tools.browser.FilerootAux;
import os.tools.scriptmanager.AuxFragmentActivity;

/** The schedule editor; the long extra "id" names the schedule, <= 0 for a new one. */
public class schedulerNewActivity extends AuxFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		FilerootAux.initFilerrot(this, true);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Fragment getFragmentInstance() {
		return new schedulerNewFragment(this);
	}
}
