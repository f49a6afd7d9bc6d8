/*
 * Shows the app's string resources whose value under the US locale equals their value under a
 * second default configuration, and lets the user fill in a translation for each one in a dialog.
 * onCreate builds the list from getStrings in random order, or reuses the adapter saved by
 * onRetainNonConfigurationInstance. Translations live in localizerPreferences, and this activity
 * listens to them between onStart and onStop, so each saved text updates its record and re-sorts
 * the list. nextToTranslate and toTranslateDialog carry the list index between showDialog and
 * onCreateDialog, and across a configuration change. sendFile writes the stored texts to an XML
 * file and mails it.
 */
package os.tools.localizer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import os.tools.scriptmanager.R;
import os.tools.utils.Misc;
import os.tools.utils.SystemTools;
import os.tools.utils.floatingDialog;

public class localizator extends Activity implements
		OnSharedPreferenceChangeListener, View.OnClickListener {
	private static final String LOG_TAG = localizator.class.getName();
	/**
	 * Carries the adapter and both indices across a configuration change, so list order and the
	 * dialog position survive a rotation instead of being reshuffled.
	 */
	static class saveStatus {
		int nextToTranslate;
		int toTranslateDialog;
		stringAdapter adapter;
		public saveStatus(localizator activity) {
			super();
			nextToTranslate=activity.nextToTranslate;
			toTranslateDialog=activity.toTranslateDialog;
			adapter=(stringAdapter) activity.strings.getAdapter();
		}
	}
	Locale[] locales;
	ListView strings;
	/**
	 * Index one past the record last shown in the dialog, set by getShowTranslateDialog.
	 */
	int nextToTranslate=0;
	/**
	 * Index requested for the next DLG_TRANSLATE dialog; onCreateDialog reads it because
	 * showDialog takes no argument.
	 */
	int toTranslateDialog=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.localizator);
		
		findViewById(R.id.randomize).setOnClickListener(this);
	    findViewById(R.id.sort).setOnClickListener(this);
		findViewById(R.id.send).setOnClickListener(this);
		findViewById(R.id.close).setOnClickListener(this);
        Vector records = getStrings();
		strings=(ListView)findViewById(R.id.strings);
		// Null on a first start, so only then is a fresh, shuffled adapter built.
		saveStatus save = (saveStatus) getLastNonConfigurationInstance();
		stringAdapter adapter;
		if( save==null) {
			adapter = new stringAdapter(this, R.layout.localizator_list_item, records);
			adapter.randomize();
		} else {
			adapter = save.adapter;
			nextToTranslate=save.nextToTranslate;
			toTranslateDialog = save.toTranslateDialog;

		}
		strings.setAdapter(adapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered only while started, so preference writes made while stopped are not pushed
		// into the list.
		localizerPreferences.registerListener(this, this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		localizerPreferences.unregisterListener(this, this);
		
	}
	
	static public void translate(Context c) {
		Intent ni = new Intent(c,localizator.class);
		c.startActivity(ni);
	}
	
	/**
	 * Sets toTranslateDialog before showDialog because getShowTranslateDialog reads it when the
	 * dialog is created.
	 */
	private void translate(int st) {
		toTranslateDialog=st;
		showDialog(DLG_TRANSLATE);
	}
	private static final int DLG_TRANSLATE=1;
	
	private Dialog getShowTranslateDialog() {
		Dialog di;
		// Clamps the requested index into 0..count-1, so skipping past the end shows the last
		// record again (with 10 rows, 12 becomes 9).
		final int translate=Math.min(Math.max(0,toTranslateDialog), (strings.getAdapter().getCount()-1)); 
		Log.i(LOG_TAG, "translate ="+translate);
			if( translate>= strings.getAdapter().getCount()) {
				di=null;
			} else {
				transRecord record=(transRecord) strings.getAdapter().getItem(translate);
				di= new fillString(this,record );
				strings.setSelection(translate);
				// Records the position after the one shown; translateSkip moves on from here and
				// translateNext steps back one.
				nextToTranslate=translate+1;
				Log.i(LOG_TAG, "nextToTranslate ="+nextToTranslate);
			}
		return di;
	}
	protected void translateSelected(int st) {
		translate(st);
	}
	/**
	 * Reopens at the index just shown: once that record has text, sortFilled moves it after the
	 * empty ones, so the same index holds another record. removeDialog comes first so
	 * onCreateDialog builds a new dialog rather than reusing the cached one.
	 */
	protected void translateNext() {
		removeDialog(DLG_TRANSLATE);
		translate(Math.max(0, nextToTranslate-1));
	}
	/**
	 * Opens the record after the current one and leaves the current one in place; past the end the
	 * clamp shows the last row again.
	 */
	protected void translateSkip() {
		removeDialog(DLG_TRANSLATE);
		translate(nextToTranslate);
	}
	protected void removeTranslateDialog() {
		removeDialog(DLG_TRANSLATE);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog di;
		Log.i(LOG_TAG, "onCreateDialog "+id);
		switch (id) {
		case DLG_TRANSLATE:
			di = getShowTranslateDialog();
			break;
		default:
			di = super.onCreateDialog(id);
			break;
		}
		return di;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		Log.i(LOG_TAG, "onPrepareDialog "+id+" dialog="+dialog);
		super.onPrepareDialog(id, dialog);
	}
	
	 @Override
     public Object onRetainNonConfigurationInstance() {
         return new saveStatus(this);
     }
	
	/**
	 * Lists every field of R.string through reflection and resolves each ID twice, first with a US
	 * locale configuration and then with a second default configuration. Only strings whose two
	 * values are equal and whose names do not start with "zt_" become records, each carrying any
	 * stored translation. Returns null if the R.string class cannot be loaded.
	 */
	private Vector getStrings() {
		Vector records=null;
		Class<?> cl;
		try {
			cl = Class.forName("os.tools.scriptmanager.R$string");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return records;
		}
		Field[] fields = cl.getDeclaredFields();
		String[] values_us=new String[fields.length];
		String[] values_ca=new String[fields.length];
		Resources res = getResources();
		AssetManager am = res.getAssets();
		DisplayMetrics dm = res.getDisplayMetrics();
		// Copies the current configuration so that changing the locale here leaves the activity's
		// own resources untouched.
		Configuration conf = new Configuration(getResources().getConfiguration());
		conf.setToDefaults();
	    conf.locale = Locale.US;
	    res = new Resources(am, dm, conf);
		if( fields !=null) {
			for( int j=0; j<fields.length; j++) {
				try {
					values_us[j]=res.getString(fields[j].getInt(null));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			Log.i(LOG_TAG, "NULL fields");
		}

		// Second pass uses setToDefaults with no locale set explicitly; its values are compared
		// with the US ones below.
		conf = new Configuration(getResources().getConfiguration());
		conf.setToDefaults();
	    res = new Resources(am, dm, conf);
		if( fields !=null) {
			for( int j=0; j<fields.length; j++) {
				try {
					values_ca[j]=res.getString(fields[j].getInt(null));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			Log.i(LOG_TAG, "NULL fields");
		}
		
		records = new Vector<transRecord>();
		if( fields !=null) {
			for( int j=0; j<fields.length; j++) {
				// A string whose two values differ is left out of the list.
				if(values_us[j].equals(values_ca[j]) && !fields[j].getName().startsWith("zt_"))
					records.add(new transRecord(fields[j].getName(), values_us[j], localizerPreferences.getText(this, fields[j].getName())));
			}
		} else {
			Log.i(LOG_TAG, "NULL fields");
		}
		return records;	
	}

	
	static public class transRecord {
		final String defecto;
		final String id;
		String local;
		public transRecord( String pid, String idefecto, String plocal) {
			super();
			defecto = idefecto;
			id = pid;
			local = plocal;
		}
		public boolean hasLocaltext() {
			return (local!=null) && (local.length()>0);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// getItem(key) throws if no record has this ID, so any key written to this preferences
		// file must be a listed string name.
		stringAdapter adapter = (stringAdapter) (strings.getAdapter());
		Log.i(LOG_TAG, "Updating "+key+"="+prefs.getString(key, null));
		transRecord record = adapter.getItem(key);
		String sl= prefs.getString(key, null);
		// Turns the stored two-character sequence backslash-n back into a real newline, as
		// localizerPreferences.getText does.
		if( sl!=null)
			sl=sl.replaceAll("\\\\n", "\n");
		// A removed key yields null here, which clears the record's text and returns it to the
		// untranslated group when the list is re-sorted.
		record.local=sl;
		adapter.sortFilled();
		strings.invalidateViews();
	}

	@Override
	public void onClick(View v) {
		switch( v.getId()) {
		case R.id.randomize:
			((stringAdapter)(strings.getAdapter())).randomize();
			break;
		// Sorts alphabetically, then offers to shuffle again through the dialog's negative button.
		case R.id.sort:
			((stringAdapter)(strings.getAdapter())).sort();
		    floatingDialog d = new floatingDialog(this);
		    d.setMessage(R.string.donttranslatealphabeticaly);
		    d.setPositiveButton(R.string.ok, null);
		    d.setNegativeButton(R.string.randomize, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((stringAdapter)(strings.getAdapter())).randomize();
				}
			});
			d.show();
			break;
		case R.id.send:
			sendFile();
			break;
		case R.id.close:
			finish();
			break;
		}
	}

	/**
	 * Asks for an optional name to credit before sending; an empty field is passed on as null.
	 */
	private void sendFile() {
		floatingDialog d = new floatingDialog(this);
		final EditText et = new EditText(this);
		TextView tv = new TextView(this);
		tv.setText(R.string.thankstranslating);
		LinearLayout content= new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		et.setHint(R.string.emptynomention);
		content.addView(tv,llp);
		content.addView(et, llp);
		d.setTitle(R.string.thanksalot );
		d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = et.getText().toString();
				if( ( text==null) || (text.length()<=0)) text=null;
				sendFile(text);
			}
		});
		// Measures the content before handing it to floatingDialog, which sizes itself from the
		// measured view.
		content.measure(0,0);
		d.setMinimumHeight(Misc.getDipToPixel(this, 250));
		d.setViewMeasuring(content);
		d.show();
	}

	/**
	 * Rebuilds a resources XML file named after the default locale (for example fr_FR.xml) from
	 * every non-empty stored text, in key order, and mails it with a credit line chosen from
	 * mention. Values are written as stored, so newlines appear as backslash-n. If writing fails a
	 * toast reports the path, and the mail is still sent.
	 */
	final void sendFile(String mention) {
		File f = new File(MiGetExternalCacheDir(),Locale.getDefault()+".xml");
        if (f.exists()) {
        	f.delete();
        }
        try {
        	BufferedWriter bw=new BufferedWriter(new FileWriter(f));
        	bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        	bw.newLine();
        	bw.write("<resources>");
        	bw.newLine();
        	SharedPreferences prefs = localizerPreferences.getPreferences(this);
        	Map<String, ?> stored = prefs.getAll();
        	// Copies the keys into a TreeSet so the file lists them alphabetically.
        	Set<String> keys = new TreeSet<String>(stored.keySet());
        	String key,value;
        	for( Iterator<String> it = keys.iterator(); it.hasNext();) {
        		key=it.next();
        		value=(String) stored.get(key);
        		if( ( value==null) | (value.length()<=0)) continue;
        		bw.write("   <string name=\""+key+"\">"+value+"</string>");
            	bw.newLine();        	        		
        	}
        	bw.write("</resources>");
        	bw.newLine();
        	bw.close();
        } catch (IOException e) {
			e.printStackTrace();
        	Toast.makeText(this,getString(R.string.unablecreatefile,f.getAbsolutePath()), Toast.LENGTH_LONG).show();        	
		}
        SystemTools.SendMail(this, "Translation texts to "+Locale.getDefault(), ((mention==null) || (mention.length()<=0) ) ? "Please don't mention myself in SManager credits." : "Please mention myself in SManager credits as "+mention+".", f.toString());
		Log.i(LOG_TAG,"Escrito a "+f);
	}

	/**
	 * Builds the app's cache folder under external storage and creates it when missing; returns
	 * null if it cannot be created.
	 */
	public File MiGetExternalCacheDir() {
		File cacheDir= new File(Environment.getExternalStorageDirectory(), "Android/data/" +getPackageName() + "/cache");
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                return null;
            }
        }
		return cacheDir;
	}

}
