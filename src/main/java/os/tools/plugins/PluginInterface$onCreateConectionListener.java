package os.tools.plugins;

import android.net.Uri;

public interface PluginInterface$onCreateConectionListener{
	/**
	 * Receives the Uri from createConnection or editConnection.
	 */
	public void onCreateConnection(Uri uri);
}
