/*
 * Keeps one shared, static list of scheme plugins and routes URI work to them. registerAddOns
 * fills the list with the built-in local-files plugin, then one entry per known add-on package.
 * That entry is the add-on's own plugin when its APK is installed and signed like this app, and a
 * placeholder otherwise. The other methods walk the list under its lock: they resolve a URI into a
 * Fileroot, collect saved connections for a list or a result bundle, or pass edit, remove and
 * properties requests to the non-placeholder plugins whose scheme matches. Add-ons are only found
 * after registerAddOns has run.
 */
package os.tools.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;

import os.tools.browser.Fileroot;
import os.tools.browser.FilerootAux;
import os.tools.utils.SystemTools;
import os.tools.utils.floatingDialog;

public class PluginManager {
	
	/**
	 * Replaced as a whole by registerAddOns; code that iterates locks the list object it reads.
	 */
	static Vector<PluginInterface> plugins=new Vector<PluginInterface>();
	
	/**
	 * Parallel to packages_description: index i of one array describes index i of the other, and
	 * registerAddOns rejects arrays of different lengths.
	 */
	private static String[] packages={"os.devwom.smanager.ssh","os.devwom.smanager.ftp","os.devwom.smanager.cifs","os.devwom.smanager.boxnet","os.devwom.smanager.dropbox"};
	private static String[] packages_description={"Install ssh/sftp module","Install ftp module","Install Windows/cifs/samba module","Install Box.net module","Install Dropbox module"};
	
	/**
	 * Entry order is fixed: PluginFileroot first, then one entry per package in array order,
	 * because a failed load still adds a placeholder.
	 */
	public static void registerAddOns(Context c){
		
		if (packages.length!=packages_description.length)
			throw new RuntimeException("Unexpected");
		
		Vector<PluginInterface> filling=new Vector<PluginInterface>();
		synchronized (filling) {
			// Rebuilds the list on every call, so calling again does not duplicate entries. The new
			// list is locked before it is published, so readers wait until it is filled.
			plugins=filling;
			plugins.add(new PluginFileroot());
			for (int i=0;i<packages.length;i++){
				
				///Load the plugin class from the installed add-on's APK
				try{
					final PackageManager pkgMgr = c.getPackageManager();
					// Throws when the package is not installed, which lands in the catch below.
					android.content.pm.ApplicationInfo ai=pkgMgr.getApplicationInfo(packages[i], 0);
					// Code from an add-on APK is loaded only when that APK is signed like this
					// app; a mismatch also ends in a placeholder.
					if (pkgMgr.checkSignatures(c.getPackageName(), packages[i])!=PackageManager.SIGNATURE_MATCH)
						throw new SecurityException("Signature mismatch for "+packages[i]);
				    String apk = ai.sourceDir;
					// The app's class loader is the parent, so classes the add-on shares with the
					// app resolve to the app's copies.
					ClassLoader custom_loader = new DexClassLoader(apk, c.getFilesDir().getAbsolutePath() , null, c.getClassLoader());
					Class<?> p=custom_loader.loadClass("os.devwom.smanager.Plugin");
					parseClass(p, c, packages[i]);
				}catch(Exception e){
					plugins.add(new DummyPlugin(packages[i], packages_description[i]));
				}
			}
		}
	}
	
	/**
	 * Invokes the add-on's static check(Context, String) reflectively with a null receiver; a null
	 * result or a result that is not a PluginInterface becomes an exception, so the caller adds a
	 * placeholder.
	 */
	private static final void parseClass(Class<?> p,Context c,String pack) throws Exception{
		
		Method method=p.getMethod("check", Context.class,String.class);
		if (method==null)throw new Exception( "Unable found check" );
		PluginInterface pi=(PluginInterface)method.invoke(null, c,pack);
		if (pi!=null)
			plugins.add(pi);
		else
			throw new Exception( "Unable invoque check" );
		
	}
	
	/**
	 * A null uri gives null. FilerootAux gets the first try, then the first plugin that returns a
	 * Fileroot wins; if none does, MalformedUri is thrown.
	 */
	public static Fileroot parseUri(BaseBrowserInterface bbi,Uri uri) throws PluginInterface.MalformedUri{
		if (uri==null){
			return null;
		}
		Fileroot fr=FilerootAux.parseUri(uri);
		if (fr!=null){
			return fr;
		}
		
		synchronized (plugins) {
			for(PluginInterface pi:plugins){
				fr=pi.parseUri(bbi,uri);
				if (fr!=null)return fr;
			}
		}
		
		throw new PluginInterface.MalformedUri();
		
	}
	
	/**
	 * One connectionInfo per preferred connection of each plugin, in list order and unsorted;
	 * callers can sort them with connectionInfo's ordering.
	 */
	public static Vector<connectionInfo> getUris(Context c){
		Vector<connectionInfo> ret=new Vector<connectionInfo>();
		synchronized (plugins) {
			for( PluginInterface pi:plugins){
				Uri[] connections=pi.getPreferredConnections(c);
				if (connections!=null && connections.length>0){
					for(int i=0;i<connections.length;i++){
						String sort=pi.getUriDescriptionSort(c,connections[i]);
						ret.add( new connectionInfo( sort,connections[i],pi.getIcon(c)));
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Skips placeholders and calls every other plugin whose scheme equals the URI's scheme; a null
	 * uri does nothing.
	 */
	public static void removeConfig(BaseBrowserInterface bbi,Uri uri) {
		
		if (uri==null)
			return;
	
		synchronized (plugins) {
			for(PluginInterface pi:plugins){
				if (! ( pi instanceof DummyPlugin ) && pi.getScheme().equals( uri.getScheme()) ){
					pi.removeConnection(bbi,uri);
				}
			}
		}
	}
	
	/**
	 * Same matching as removeConfig: every non-placeholder plugin with the URI's scheme gets the
	 * edit call.
	 */
	public static void editConfig(BaseBrowserInterface bbi,Uri uri,PluginInterface.onCreateConectionListener ocl) {
		
		if (uri==null)
			return;
	
		synchronized (plugins) {
			for(PluginInterface pi:plugins){
				if (! ( pi instanceof DummyPlugin ) && pi.getScheme().equals( uri.getScheme()) ){
					pi.editConnection(bbi, uri,ocl);
				}
			}
		}
	}

	/**
	 * Get View to edit properties
	 * @param context Context to inflate layout
	 * @param f File to change view 
	 * @return a View with properties for a given scheme
	 */
	public static View getPropertiesView(Context context,Fileroot f,Button run) {
		synchronized (plugins) {
			for(PluginInterface pi:plugins){
				if (! ( pi instanceof DummyPlugin ) && pi.getScheme().equals( f.getScheme()) ){
					return pi.getPropertiesView(context,f,run);
				}
			}
		}
		// Reached only when no non-placeholder plugin has the file's scheme.
		throw new RuntimeException("Unexpected");
	}

	public static void returnConnections(Activity activity) {
		
		// Set first so the activity finishes cancelled unless some plugin adds connections below.
		activity.setResult(Activity.RESULT_CANCELED);
		
		FilerootAux.initFilerrot(activity,true);
		
		Intent ret=new Intent();
		Bundle bundle=new Bundle();
		
		ArrayList<String> pluginsNames=new ArrayList<String>();
		
		synchronized (plugins) {
			for(PluginInterface pi:plugins){
				
				ArrayList<String> names=new ArrayList<String>();
				ArrayList<String> uris=new ArrayList<String>();
				if (pi instanceof DummyPlugin)
					continue;
				// The result bundle lists only add-on connections, so local files and placeholders
				// are left out.
				if (pi instanceof PluginFileroot)
					continue;
				
				Uri[] connections=pi.getConnections(activity);
				if (connections==null || connections.length==0)
					continue;
				
				String name=pi.getSortDescription(activity);
				// Bundle layout: "PLUGINS" lists the names, and each name keys a PNG icon plus
				// parallel name+"_NAMES" and name+"_URIS" lists. A plugin named "Net" with two
				// connections gives keys "Net", "Net_NAMES" and "Net_URIS", each list with two
				// items.
				pluginsNames.add(name);
				Bitmap bmp=pi.getIcon(activity);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 100 has no effect.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
				bundle.putByteArray(name, stream.toByteArray());
				
				for( int i=0; i<connections.length; i++){					
					String sort=pi.getUriDescriptionSort(activity,connections[i]);
					names.add(sort);
					uris.add(connections[i].toString());
				}
				bundle.putStringArrayList(name+"_NAMES", names);
				bundle.putStringArrayList(name+"_URIS", uris);
			}
		}
		if (pluginsNames.size()>0){
			bundle.putStringArrayList("PLUGINS", pluginsNames);
			ret.putExtra("data", bundle);
			activity.setResult(Activity.RESULT_OK, ret);
		}
	}

	public static Vector<PluginInterface> getPlugins() {
		return plugins;
	}

	/**
	 * Row data for connection lists; a null name becomes "" and the icon is a 22x22 scaled copy.
	 */
	public static class connectionInfo implements Comparable<connectionInfo>{
		
		public final String name;
		public final Uri uri;
		public final Bitmap bmp;

		public connectionInfo(String name, Uri uri,Bitmap bmp) {
			if (name==null)
				name="";
			this.name=name;
			this.uri=uri;
			this.bmp=Bitmap.createScaledBitmap(bmp, 22, 22, true);
		}
		
		/**
		 * Local-files scheme sorts first, other schemes alphabetically, then by name, then by URI.
		 * Example: a local-files entry named "z" comes before another scheme's entry named "a".
		 */
		public int compareTo(connectionInfo ci) {
				
			String scheme_t=this.uri.getScheme();
			String scheme_o=ci.uri.getScheme();
			
			if (scheme_t.equals(scheme_o)){
				
				if (this.name.equals(ci.name)){
					return this.uri.compareTo(ci.uri);
				}else{
					return this.name.compareTo(ci.name);
				}
				
			}else if (scheme_t.equals(PluginFileroot.getSchemeStatic()))
				return -1;
			else if (scheme_o.equals(PluginFileroot.getSchemeStatic()))
				return 1;
			else
				return scheme_t.compareTo(scheme_o);
			
		}
	}

	/**
	 * Lists every plugin, placeholders included. A plugin that reports itself updated starts
	 * createConnection with this dialog as listener; otherwise the market page for its package
	 * opens. Subclasses supply onCreateConnection.
	 */
	public static abstract class newConnectionDialog extends floatingDialog implements PluginInterface.onCreateConectionListener{
		
		public newConnectionDialog(final BaseBrowserInterface bbi) {
			
			super(bbi.getActivity());
			
			setNegativeButton(android.R.string.cancel, null);
			
			String[] items=null;
			synchronized (PluginManager.plugins) {
				// Filled under the lock in list order, so the clicked index matches the plugin's
				// position in the list.
				items=new String[PluginManager.plugins.size()];
				int pos=0;
				for(PluginInterface pi:PluginManager.plugins){
					items[pos]=pi.getSortDescription(bbi.getActivity());
					// A plugin without a description still gets a row, so positions stay aligned.
					if (items[pos]==null)
						items[pos]="<NULL>";
					pos++;
				}
			}
			setItemsLarge(items,new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog, int which) {
					PluginInterface pi=PluginManager.plugins.get(which);
					if (pi.isUpdated()){
						pi.createConnection(bbi,newConnectionDialog.this);
					}else{
						SystemTools.launchMarket(bbi.getActivity(), pi.getPackageName());
					}
				}
			});

		}

		public abstract void onCreateConnection(Uri con);

	}
}
