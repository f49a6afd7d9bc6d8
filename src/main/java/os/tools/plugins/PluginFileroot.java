/*
 * Local-filesystem plugin for the "file" scheme. Uris are parsed by FilerootAux, connections are
 * the Uris stored by Bookmarks, and new or edited bookmarks go through newBookmarkDialog. Its
 * long-press menu offers two actions, identified by index, which onSelectedItem carries out on a
 * host that must be a scriptManagerActivity.
 */
package os.tools.plugins;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import os.tools.browser.Fileroot;
import os.tools.browser.FilerootAux;
import os.tools.manager.Preferences;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.R;

public class PluginFileroot implements PluginInterface {

	/**
	 * Set by every constructor call, so getInstance returns the most recently created object, or
	 * null before any has been created.
	 */
	private static PluginInterface instance;
	
	public PluginFileroot() {
		instance=this;
	}

	public static PluginInterface getInstance(){
		return instance;
	}

	@Override
	public Fileroot parseUri(BaseBrowserInterface bbi, Uri uri) {
		return FilerootAux.parseUri(uri);
	}

	@Override
	public String getUriDescription(Context context, Uri uri) {
		return null;
	}

	@Override
	public String getUriDescriptionSort(Context context, Uri uri) {
		return Bookmarks.getConectionName(context, uri);
	}
	
	@Override
	public Uri[] getConnections(Context context) {
		return Bookmarks.getConections(context);
	}

	@Override
	public Uri[] getPreferredConnections(Context context) {
		// Preferred connections are simply all the bookmarks.
		return getConnections(context);
	}

	@Override
	public void removeConnection(BaseBrowserInterface bbi, Uri uri) {
		// The host activity supplies the Context for the bookmark preferences.
		Bookmarks.removeConnection(bbi.getActivity(), uri);
	}

	@Override
	public void createConnection(BaseBrowserInterface bbi,PluginInterface.onCreateConectionListener occl) {
		new newBookmarkDialog(bbi,occl).show();	
	}

	@Override
	public boolean editConnections(Activity activity) {		
		return false;
	}

	@Override
	public String getScheme() {
		return getSchemeStatic();
	}

	public static String getSchemeStatic() {
		return "file";
	}


	@Override
	public String getDescription(Context context) {		
		return context.getString(R.string.localfolders);
	}

	@Override
	public String getSortDescription(Context context) {
		return context.getString(R.string.localfolders);
	}

	@Override
	public int getVersion() {
		return 0;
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
	public Bitmap getIcon(Context context) {
		return FilerootAux.getBitmap();
	}

	@Override
	public boolean isUpdated() {
		return true;
	}

	@Override
	public String getPackageName() {
		return PluginFileroot.class.getPackage().getName();
	}

	@Override
	public void editConnection(BaseBrowserInterface bbi, Uri uri,	PluginInterface.onCreateConectionListener occl) {
		new newBookmarkDialog(bbi,occl,uri).show();	
	}
	
	@Override
	public View getPropertiesView(Context context, Fileroot selected,Button ok) {
		return propertiesSMFileroot.getNewPropertiesSMFileroot(context,selected,ok);		
	}
	
	@Override
	public CharSequence[]  getOnLongPressOptions(Context context,Fileroot fileroot) {
		// Order matters: index 0 is move-to-home and index 1 is link, matching the cases in
		// onSelectedItem.
		return new CharSequence[]{context.getString(R.string.movetohome),context.getString(R.string.link)};
	}

	@Override
	public void onSelectedItem(final BaseBrowserInterface baseBrowserInterface, final Fileroot fileroot, int which) {
		// The cast throws ClassCastException for any other host type.
		final scriptManagerActivity browser=(scriptManagerActivity) baseBrowserInterface;
		switch(which){
		case 0:
			// Moves the item to a child with the same name under the configured base directory,
			// passing false through to renameFull.
			browser.renameFull(fileroot, new FilerootAux(Preferences.getBaseDir(browser)).newChild(fileroot.getName()),false);
			break;		
		case 1:
			browser.linkTo(fileroot);
			break;	
		default: 
   			// Only the two menu indexes are handled.
   			throw new RuntimeException("unexpected");
		}		
	}
}
