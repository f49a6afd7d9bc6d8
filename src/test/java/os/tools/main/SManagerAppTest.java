/*
 * Checks that saving a script in its dialog turns the boot and network broadcast receivers on or
 * off to match the saved flags. The dialog is built over the all-scripts fragment, cast to
 * externalROModifierIface. The package manager's enabled state for each receiver is read after
 * each save and after the delete.
 */
package os.tools.main;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import os.tools.broadcasts.OnBootUpReceiver;
import os.tools.broadcasts.OnNetworkChangeReceiver;
import os.tools.filterscript.allScriptsActivity;
import os.tools.manager.externalROModifierIface;
import os.tools.manager.scriptDialog;
import os.tools.scriptmanager.R;

@RunWith(RobolectricTestRunner.class)
public class SManagerAppTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void receiversFollowTheSavedFlags() throws Exception {
		allScriptsActivity a = Robolectric.buildActivity(allScriptsActivity.class).setup().get();
		PackageManager pm = a.getPackageManager();
		ComponentName boot = new ComponentName(a, OnBootUpReceiver.class);
		ComponentName net = new ComponentName(a, OnNetworkChangeReceiver.class);
		int on = PackageManager.COMPONENT_ENABLED_STATE_ENABLED, off = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		// Both receivers start disabled while no stored script has a boot or network flag.
		assertEquals(off, pm.getComponentEnabledSetting(boot));
		assertEquals(off, pm.getComponentEnabledSetting(net));

		scriptDialog d = new scriptDialog((externalROModifierIface) a.getSupportFragmentManager().findFragmentById(R.id.auxfragment),
				tmp.newFile("up.sh").getAbsolutePath());
		d.show();
		d.findViewById(R.id.Vrunatboot).performClick();
		// These clicks only toggle the flags in the dialog; the receivers change when save is
		// pressed.
		d.findViewById(R.id.Vrunnetwork).performClick();
		d.findViewById(R.id.save).performClick();
		assertEquals(on, pm.getComponentEnabledSetting(boot));
		assertEquals(on, pm.getComponentEnabledSetting(net));

		// A second click clears the network flag, so after saving only the network receiver goes
		// off while boot stays on.
		d.findViewById(R.id.Vrunnetwork).performClick();
		d.findViewById(R.id.save).performClick();
		assertEquals(on, pm.getComponentEnabledSetting(boot));
		assertEquals(off, pm.getComponentEnabledSetting(net));

		// Deleting the record takes its boot flag with it, so the boot receiver is disabled again.
		d.findViewById(R.id.deleteconfig).performClick();
		assertEquals(off, pm.getComponentEnabledSetting(boot));
	}
}
