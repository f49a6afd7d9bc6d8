package os.tools.plugins;

import android.content.Intent;

public interface BaseBrowserInterface$onActivityResultListener{
	/**
	 * No request code is passed, so each listener serves only the request it was registered with.
	 */
	public void onActivityResult(int resultCode,Intent resultData);
}
