/*
 * Contract between the host app and each plugin. It covers connection listing and editing, turning
 * a Uri of the plugin's scheme into a Fileroot together with its descriptions, views and icon,
 * update and package information, and the properties and long-press actions for a selected item.
 * Plugins reach back into the host through BaseBrowserInterface.
 */
package os.tools.plugins;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import os.tools.browser.Fileroot;

/*
 * This interface facilitates the communication between container application and the plugins.
 */
public interface PluginInterface {
	
	//-- Connections
	public Uri[] getConnections(Context context);
	public Uri[] getPreferredConnections(Context context);
	public void createConnection(BaseBrowserInterface bbi, PluginInterface.onCreateConectionListener occl);
	public boolean editConnections(Activity activity);
	public void removeConnection(BaseBrowserInterface bbi, Uri uri);	
	public void editConnection(BaseBrowserInterface bbi, Uri uri,PluginInterface.onCreateConectionListener occl);
	
	
	//-- Uri access
	public String getScheme();
	public String getDescription(Context context);
	public String getSortDescription(Context context);
	public int getVersion();
	public Fileroot parseUri(BaseBrowserInterface bbi, Uri uri);
	public String getUriDescription(Context context, Uri uri);	
	public String getUriDescriptionSort(Context context, Uri uri);
	public View getUriView(Context context, Uri uri);
	public View getUriDescriptionView(Context context, Uri uri);
	public Bitmap getIcon(Context context);
	
	//-- Plugin updates
	public boolean isUpdated();
	public String getPackageName();
	
	//-- Selected fileroot option
	public View getPropertiesView(Context context, Fileroot selected,Button ok);
	public CharSequence[] getOnLongPressOptions(Context context, Fileroot fileroot);
	/**
	 * which is the index into the array that getOnLongPressOptions returned for the same item.
	 */
	public void onSelectedItem(BaseBrowserInterface baseBrowserInterface, Fileroot fileroot,int which);

	public interface onCreateConectionListener{
		/**
		 * Receives the Uri of the connection that was created or edited.
		 */
		public void onCreateConnection(Uri uri);
	}

	/**
	 * Caught around PluginManager.parseUri when a Uri cannot be turned into a Fileroot.
	 */
	public static class MalformedUri extends Exception{}
}
