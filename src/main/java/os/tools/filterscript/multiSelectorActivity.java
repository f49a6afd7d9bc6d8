package os.tools.filterscript;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import os.tools.main.SMFragment$Toast;
import os.tools.scriptmanager.AuxFragmentActivity;
import os.tools.scriptmanager.R;

public class multiSelectorActivity extends AuxFragmentActivity {
	    
	/**
	 * Static, so the hint is shown once while the class stays loaded, not once per activity.
	 */
	private static boolean folderHelp=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (folderHelp){
			SMFragment$Toast.makeText(this,R.string.longpresstoselectfolder,Toast.LENGTH_LONG).show(); 
			folderHelp=false;
		}
	}

	@Override
	protected Fragment getFragmentInstance() {
		return new multiSelectorActivity$multiSelectorActivityFragment(this);
	}
}
