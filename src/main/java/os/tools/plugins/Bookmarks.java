/*
 * Stores bookmarks in the private SharedPreferences file "bookmarks", keyed by the Uri string with
 * the display name as the value, so saving the same Uri again replaces its name.
 */
package os.tools.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Set;

public class Bookmarks {

	private static final String PREFS_NAME = "bookmarks";	

	public static boolean setConection(Context ctx, Uri uri,String name) {
		boolean res=false;		
    	final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	final SharedPreferences.Editor ed = prefs.edit();
		ed.putString(uri.toString(), name);
		// Returns true whatever commit reports.
		res=true;
		ed.commit();

		return res;
	}
	
	public static  Uri[] getConections(Context ctx) {
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);		
		// Every stored key becomes one Uri, in the map's iteration order.
		final Set<String> rets = prefs.getAll().keySet();		
		final Uri[] uris=new Uri[rets.size()];
		int cont=0;
		for (String u : rets) 
			uris[cont++]=Uri.parse(u);
		return uris;
	}

	public static String getConectionName(Context ctx, Uri uri) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns an empty string for a Uri that has no bookmark.
		return prefs.getString(uri.toString(), "");
	}

	public static void removeConnection(Context ctx, Uri uri) {		
    	final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);   	
    	final SharedPreferences.Editor ed = prefs.edit();
    	ed.remove(uri.toString()); 
    	ed.commit();
	}

}
