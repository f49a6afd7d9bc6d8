/*
 * Placeholder PluginInterface that carries only a package name and a short description. Every
 * other query answers null, false or 0, and every action method does nothing. Callers that ask it
 * for connections, a scheme, an icon, views or long-press options therefore get null back, and
 * creating or editing connections through it never invokes the listener.
 */
package os.tools.plugins;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import os.tools.browser.Fileroot;

public class DummyPlugin implements PluginInterface{

	private String packageName;
	private String sortDescription;

	/**
	 * Package-private, so only classes in os.tools.plugins can create one.
	 */
	DummyPlugin(String packageName,String sortDescription){
		this.sortDescription=sortDescription;
		this.packageName=packageName;
	}
	
	@Override
	public Uri[] getConnections(Context context) {
		return null;
	}

	@Override
	public Uri[] getPreferredConnections(Context context) {
		return null;
	}

	@Override
	public void createConnection(BaseBrowserInterface bbi,
			PluginInterface.onCreateConectionListener occl) {}

	@Override
	public boolean editConnections(Activity activity) {
		return false;
	}

	@Override
	public String getScheme() {		
		return null;
	}

	@Override
	public String getDescription(Context context) {		
		return null;
	}

	@Override
	public String getSortDescription(Context context) {
		return sortDescription;
	}

	@Override
	public int getVersion() {		
		return 0;
	}

	@Override
	public Fileroot parseUri(BaseBrowserInterface bbi, Uri uri) {
		return null;
	}

	@Override
	public String getUriDescription(Context context, Uri uri) {		
		return null;
	}

	@Override
	public String getUriDescriptionSort(Context context, Uri uri) {
		return null;
	}

	@Override
	public View getUriView(Context context, Uri uri) {	
		return null;
	}

	@Override
	public View getUriDescriptionView(Context context, Uri uri) {	
		return null;
	}

	@Override
	public void removeConnection(BaseBrowserInterface bbi, Uri uri) {}

	@Override
	public Bitmap getIcon(Context context) {		
		return null;
	}

	@Override
	public boolean isUpdated() {		
		return false;
	}

	@Override
	public void editConnection(BaseBrowserInterface bbi, Uri uri,
			PluginInterface.onCreateConectionListener occl) {}

	@Override
	public String getPackageName() {		
		return packageName;
	}

	@Override
	public View getPropertiesView(Context context, Fileroot selected, Button ok) {		
		return null;
	}
	
	@Override
	public CharSequence[] getOnLongPressOptions(Context context,
			Fileroot fileroot) {		
		return null;
	}

	@Override
	public void onSelectedItem(BaseBrowserInterface baseBrowserInterface,
			Fileroot fileroot, int position) {}
}
