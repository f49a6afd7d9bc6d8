/*
 * Opens the schedule list: launch starts this activity, and the host class shows a new list
 * fragment in it.
 */
package os.tools.scheduler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import os.tools.browser.FilerootAux;
import os.tools.scriptmanager.AuxFragmentActivity;

public class schedulerActivity extends AuxFragmentActivity {

	public static void launch(Context context) {
		Intent intent = new Intent(context, schedulerActivity.class);
		// Starting from a context that is not an Activity, such as a service, needs a new task.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, which adds the fragment.
		FilerootAux.initFilerrot(this, true);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Fragment getFragmentInstance() {
		return new schedulerActivityFragment();
	}
}
