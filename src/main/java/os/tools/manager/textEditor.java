package os.tools.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;

import os.tools.browser.Fileroot;
import os.tools.plugins.BaseBrowserInterface;
import os.tools.plugins.BaseBrowserInterface$onActivityResultListener;
import os.tools.scriptmanager.AuxFragmentActivity;

/**
 * Activity that hosts the text editor fragment and serves as the BaseBrowserInterface handed to
 * plugins when the file Uri is parsed.
 */
public class textEditor extends AuxFragmentActivity implements BaseBrowserInterface {

	@Override
	protected Fragment getFragmentInstance() {
		// Passing this activity lets the fragment use it for PluginManager.parseUri and its
		// dialogs.
		return new textEditor$textEditorFragment(this);
	}

	@Override
	public void updateContent(Fileroot lastSelection) {
		throw new RuntimeException("Unimplemented");		
	}

	@Override
	public void showDialog(Dialog policyDialog) {
		throw new RuntimeException("Unimplemented");		
	}

	@Override
	public Fileroot getCurrentFile() {		
		throw new RuntimeException("Unimplemented");
	}

	@Override
	public void readFile(Fileroot selectedRoot) {
		throw new RuntimeException("Unimplemented");		
	}

	@Override
	public Activity getActivity() {
		// Plugins use this as their Context.
		return this;
	}

	@Override
	public void startActivityForResult(Intent intent, BaseBrowserInterface$onActivityResultListener listener) {
		throw new RuntimeException("Unimplemented");		
	}
	
}
