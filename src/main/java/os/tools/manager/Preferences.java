/*
 * Shows the app's settings screen and offers static helpers that the rest of the app uses to read
 * and write the default SharedPreferences. onCreate loads the XML screens and attaches listeners.
 * It then builds the extra-key checkboxes and the alias-key entries in code. Clicks on several
 * preferences go through one onPreferenceClick that branches on the preference key. The
 * base-directory pick comes back through onActivityResult. Integer settings are stored as strings
 * and parsed with a fallback default. Console key size is kept as a "WxH" string, with a derived
 * text size cached beside it.
 */
package os.tools.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import os.tools.console.FontSizeSelector;
import os.tools.console.PaintRenderer;
import os.tools.console.consoleExtraButtons;
import os.tools.console.consoleExtraButtons.extraButton;
import os.tools.console.fontSizeCols;
import os.tools.main.SMFragment;
import os.tools.scriptmanager.R;
import os.tools.utils.Misc;
import os.tools.utils.SMsg;
import os.tools.utils.floatingDialog;
import os.tools.utils.packageSelector;

/**
 * Implements the click listener itself so that one onPreferenceClick can serve every preference
 * registered with setOnPreferenceClickListener(this).
 */
public class Preferences extends PreferenceActivity
	implements android.preference.Preference.OnPreferenceClickListener {

	/**
	 * Keys of the nested screens whose children are added in code rather than from XML.
	 */
	private static final CharSequence KEYS_PREFERENCE_SCREEN = "keys_preference_screen";
	private static final CharSequence KEYS_ALIAS_SCREEN = "keys_alias_screen";
	// Definicion de los datos guardados en las preferecias
	private static final String BASE_DIR = "baseDirPref";
	private static final String LOG_TAG = Preferences.class.getName();
	public static final String CON_FONTSIZE = "con_fontsize";
	public static final String BROWSER_ZOOM = "browser_zoom"; 
	private static final String CON_MAXLINES = "con_maxlines";
	public static final String CON_KEYSIZE = "con_keysize";
	private static final String USE_ENGLISH = "useenglish";
	private static final String SHOW_ONBOOT_LOG = "showonbootlog";
	private static final String SHOW_ONNETWORK_LOG = "showonnetworklog";	
	private static final String MOD_DEFAULTEDITOR = "defaulteditor";
	private static final String PATH_VAR = "pathvar";
	private static final String BROWSE_AS_ROOT = "browseasroot";
	public static final String TITLE_BIG_CLOSE = "title_big_close";
	private static final String VIEW_FAVORITES = "favorites";
	private static final String EXPORTHOME = "exporthome";
	private static final String CON_EXTRAGESTURES = "extragestures";
	private static final String OVERRIDE_PATH = "overridepath";
	private static final String WAKELOCKENABLED = "wakelockenabled";
	private static final String EXT_ASKWIDGETS = "askwidgets";
	private static final String MOD_HIDESCRIPTOPTIONS = "hidescriptoptions";
	private static final String MOD_SINGLETOUCHFAVLIST = "singletouchfav";
	public static final String SMB_SHOWCLOSE = "showclose";
	public static final String SMB_SHOWUSEBAR = "showusebar";
	private static final String MOD_OPENBOOKMARKSONNEWBROWSE = "openbookmarksonnewbrowse";
	private static final String MOD_VIBRATEONBGSHORTCUT = "vibrate_bg_shortcut";
	private static final String CON_VIBRATEONKEYPRESS = "con_vibrateonlandkeyboard";
	private static final String SHOCONSOLEALIASKEYS = "showconsolealiaskeys";
	private static final String SHOPUSHPIN = "showpushpin";
	private static final String SHOCONSOLEEXTRAKEYS = "showconsoleextrakeys";
	public static final String MOD_CONSOLETEXTKEYSIZE = "consoletextkeysize";
	public static final String CON_DONTSHOWKEYBOARD = "con_hidelandkeyboard";
	private static final String BUG_FORKTIMEOUT = "forkTimeout";
	private static final String BUG_YIELD_HACK = "icsyieldhack";
	private static final String ADD_ALIAS_KEY = "add_alias_key";	
	/**
	 * Default base directory worked out in onCreate; onPreferenceClick uses it as the fallback
	 * when no base directory is stored.
	 */
	private String defValue;
	/**
	 * Set to this in onCreate; used as the Context for preferences created in code and as the
	 * activity that launches the file browser.
	 */
	Activity parent;
	/**
	 * Key size bounds. MIN is applied when the size is read and when it is changed, MAX only on
	 * change, and STD builds the default "34x34" string and the fallback when the stored string is
	 * malformed.
	 */
	static final int KKEY_MIN_SIZE = 24;
	static final int KKEY_STD_SIZE = 34;
	static final int KKEY_MAX_SIZE = 90;
	/**
	 * Text-size bounds in sp. A stored value outside MIN..MAX counts as unset, the fitting search
	 * starts at MAX, and STD is the fallback when nothing fits.
	 */
	static final int KEY_MIN_TEXT_SIZE_SP = 8;
	static final int KEY_STD_TEXT_SIZE_SP = 14;
	static final int KEY_MAX_TEXT_SIZE_SP = 37;

	/**
	 * One shared change listener for the push-pin, extra-key and alias-key checkboxes. It must be
	 * created before addExtraKeys and updateAliasKeys run, because both attach it.
	 */
	private OnPreferenceChangeListener onPreferenceChangeListenerExtraAliasKeys;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);

		parent = this;

		// These extra preferences are added only on API 15, which matches getForkTimeout: the fork
		// settings are read only on that level.
		if( Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ) {
			addPreferencesFromResource(R.xml.preferencesapi15);
		}

		Preference tempP = findPreference(BASE_DIR);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		defValue = Preferences.getDefBase();
		// The summary shows the stored path only when it differs from the computed default;
		// otherwise it shows a descriptive text that includes the default path.
		String tempS = prefs.getString(BASE_DIR, defValue);
		if (!tempS.equals(defValue)) {
			tempP.setSummary(tempS);
		} else {
			tempP.setSummary("Default directory to open (default " + tempS + ")");
		}
		tempP.setOnPreferenceClickListener(this);

		(findPreference(MOD_DEFAULTEDITOR)).setOnPreferenceClickListener(this); 

		(findPreference(USE_ENGLISH)).setOnPreferenceClickListener(this);

		(findPreference(CON_KEYSIZE)).setOnPreferenceClickListener(this);

		tempP = findPreference(CON_FONTSIZE); 
		int fontSize = getFontSize(this);
		// The title shows the font size together with the column count PaintRenderer computes for
		// it on this device.
		int maxCols = PaintRenderer.getColsForFont(this, fontSize);
		tempP.setTitle(composeFSTitle(fontSize, maxCols));
		tempP.setOnPreferenceClickListener(this);

		tempP = findPreference(CON_MAXLINES);
		tempP.setTitle(composeConMaxLines(getConMaxLines(this)));
		// A new value that is not a number leaves ml at 0, which composeConMaxLines shows as
		// unlimited. Returning true lets the value be saved.
		tempP.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String x = (String) newValue;
				int ml = 0;
				try {
					ml = Integer.parseInt(x);
				} catch (Exception e) {}
				preference.setTitle(composeConMaxLines(ml));
				return true;
			}
		});


		// When isInited is false, this preference is disabled and the onlyproversion text is
		// appended to its summary.
		if (!scriptManagerActivity.isInited(this)) {
			Preference p = findPreference(MOD_VIBRATEONBGSHORTCUT);
			p.setEnabled(false);
			String sum = (String) p.getSummary();
			sum += getString(R.string.onlyproversion);
			p.setSummary(sum);
		}

		// Returns false, which rejects the change, only for the push-pin and alias-key checkboxes
		// when isInited is false; it shows a toast in that case. Every other case refreshes the
		// console buttons and accepts the change.
		onPreferenceChangeListenerExtraAliasKeys = new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean b = false;
				if (!scriptManagerActivity.isInited(getBaseContext())) {
					if (preference.getKey().equals(SHOPUSHPIN) || preference.getKey().equals(SHOCONSOLEALIASKEYS))
						Toast.makeText(getBaseContext(), R.string.onlyproversion, Toast.LENGTH_SHORT).show();
					else {
						b = true;
						consoleExtraButtons.updateButtons();
					}
				} else {
					consoleExtraButtons.updateButtons();
					b = true;
				}
				return b;
			}
		};

		addExtraKeys();

		updateAliasKeys();
	}

	/**
	 * Adds one checkbox per console extra button under the keys screen. Each checkbox's key is the
	 * button's name string, the same key getShowKey later reads.
	 */
	private void addExtraKeys() {
		PreferenceScreen keys_screen = (PreferenceScreen) findPreference(KEYS_PREFERENCE_SCREEN);
		Preference tempP = findPreference(SHOCONSOLEEXTRAKEYS);
		tempP.setOnPreferenceChangeListener(onPreferenceChangeListenerExtraAliasKeys);	
		tempP = findPreference(SHOPUSHPIN);
		// When isInited is false the push-pin checkbox is forced off, so the stored value agrees
		// with getShowPushPin returning false.
		if (!scriptManagerActivity.isInited(getBaseContext())) {
			CheckBoxPreference cbp = (CheckBoxPreference) tempP;
			cbp.setChecked(false);
		}
		tempP.setOnPreferenceChangeListener(onPreferenceChangeListenerExtraAliasKeys);	

		Vector<extraButton> bl = new Vector<extraButton>(java.util.Arrays.asList(consoleExtraButtons.getExtraButtons(this)));
		for (Iterator<extraButton> iterator = bl.iterator(); iterator.hasNext();) {
			extraButton bt = iterator.next();
			CheckBoxPreference cp = new CheckBoxPreference(parent);
			// Default true matches the default of getShowKey, so an untouched checkbox and the
			// console agree.
			cp.setDefaultValue(true);
			cp.setKey(getString(bt.resNameId));
			cp.setTitle(getString(bt.resNameId));
			// A helpId of -1 means the button has no help text, so no summary is set.
			if (bt.helpId != -1) 
				cp.setSummary(bt.helpId);
			cp.setOnPreferenceChangeListener(onPreferenceChangeListenerExtraAliasKeys);
			keys_screen.addPreference(cp);
			// setDependency is called after addPreference so the key SHOCONSOLEEXTRAKEYS can be
			// found in the attached hierarchy. Turning the master switch off disables every
			// per-button checkbox.
			cp.setDependency(SHOCONSOLEEXTRAKEYS);

		}
	}

	/**
	 * Rebuilds the alias screen from the stored aliases. removeAll runs first, so calling this
	 * again replaces the entries instead of duplicating them.
	 */
	@SuppressWarnings("deprecation")
	public void updateAliasKeys() {
		PreferenceScreen keys_screen = (PreferenceScreen) findPreference(KEYS_ALIAS_SCREEN);
		keys_screen.removeAll();
		CheckBoxPreference cp = new CheckBoxPreference(parent);
		cp.setTitle(R.string.showconsolealiaskeys);
		cp.setKey(SHOCONSOLEALIASKEYS);
		// The default follows isInited, the same rule getShowAliasKeys applies when it reads this
		// key.
		cp.setDefaultValue(scriptManagerActivity.isInited(this));
		cp.setOnPreferenceChangeListener(onPreferenceChangeListenerExtraAliasKeys);
		keys_screen.addPreference(cp);

		Preference p = new Preference(parent);
		p.setTitle(R.string.addkey);
		p.setKey(ADD_ALIAS_KEY);
		p.setOnPreferenceClickListener(this);
		keys_screen.addPreference(p);

		// The add entry and every alias entry depend on the alias switch, so they are greyed out
		// while it is off.
		p.setDependency(SHOCONSOLEALIASKEYS);

		// The alias title is handed to the edit dialog to pick which alias to edit. Returning
		// false leaves default click handling in place.
		OnPreferenceClickListener editAliasListener = new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(final Preference preference) {
				if (scriptManagerActivity.isInited(getBaseContext()))
					consoleExtraButtons.PreferencesAliasKeys.editAliasDialog(Preferences.this, 
							preference.getTitle().toString());
				else {
					Toast.makeText(getBaseContext(), R.string.onlyproversion, Toast.LENGTH_SHORT).show();
				}	

				return false;
			}
		};
		// Each stored alias becomes an entry titled with the alias, with its press command as the
		// summary.
		Vector<extraButton> bl = consoleExtraButtons.PreferencesAliasKeys.getButtons(this);
		for (Iterator<extraButton> iterator = bl.iterator(); iterator.hasNext();) {
			extraButton bt = iterator.next();
			p = new Preference(parent);
			p.setTitle(bt.getAlias());
			p.setSummary(bt.pressCommand);
			p.setOnPreferenceClickListener(editAliasListener);
			keys_screen.addPreference(p);
			p.setDependency(SHOCONSOLEALIASKEYS);			
		}
	}

	/**
	 * Builds the history-size title. For example, 500 gives the con_historysize text plus " 500",
	 * while 0, negatives and 1000000 or more give the unlimited text.
	 */
	final String composeConMaxLines(int maxlines) {
		String s = getResources().getString(R.string.con_historysize);
		s += " ";
		if (maxlines > 0 && maxlines < 1000000)
			s += Integer.toString(maxlines);
		else
			s += getResources().getString(R.string.unlimited);
		return s;
	}

	/**
	 * For example, it produces the con_fontsize text, then " ( ", then the PaintRenderer info for
	 * the size and column count, then " )".
	 */
	final String composeFSTitle(int fontSize, int maxCols) {
		String s = getResources().getString(R.string.con_fontsize);
		s += " ( ";
		s += PaintRenderer.composeFSInfo(fontSize, maxCols);
		s += " )";
		return s;

	}

	/**
	 * A null path or one not starting with "/" is replaced by getDefBase before saving. commit
	 * writes synchronously, so a later read sees the new value.
	 */
	private void setBaseDir(String baseDir) {
		if (baseDir == null || baseDir.startsWith("/") == false) {
			baseDir = getDefBase();
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = prefs.edit();
		editor.putString(BASE_DIR, baseDir);
		editor.commit();
	}

	/**
	 * An empty package name means "always ask"; the alwaysask button in onPreferenceClick stores
	 * exactly that.
	 */
	final void setDefaultEditor(final String packageName) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = prefs.edit();
		editor.putString(MOD_DEFAULTEDITOR, packageName);
		editor.commit();
	}

	/**
	 * Request code 1 is the one onPreferenceClick passes to FileBrowser.launch; any other code
	 * goes to super. A result that is not RESULT_OK changes nothing, and a returned URI with no
	 * path throws.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean passResultToSuper = false;
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				String path = uri.getPath();
				if (path == null) {
					throw new RuntimeException("Unexpected " + uri.toString());
				} else {
					setBaseDir(path);
					Preference tempP = findPreference(BASE_DIR);
					tempP.setSummary(path);
				}
			}
			break;
		default:
			passResultToSuper = true;
		}
		if (passResultToSuper) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Uses the scriptmanager/scripts folder on external storage when it exists as a directory;
	 * otherwise it uses the storage root.
	 */
	private static String getDefBase() {
		File f = new File(Environment.getExternalStorageDirectory() + "/scriptmanager/scripts/");
		if (f.isDirectory()) {
			return f.getAbsolutePath();
		} else {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
	}

	/**
	 * Runs before every base-directory read, so a leftover Preferences.xml file is deleted the
	 * first time the directory is asked for.
	 */
	private static void checkVersion(Context context) {
		deleteOldFile(context, "Preferences.xml");
	}

	/**
	 * The shared_prefs folder is reached as a sibling of the files directory. A missing file is a
	 * no-op, and a failed delete is only logged.
	 */
	public static void deleteOldFile(Context context, String fileName) {
		boolean removed = false;
		File ofile = new File(context.getFilesDir() + "/../shared_prefs/" + fileName);
		if (ofile.exists()) {
			removed = ofile.delete();
			if (removed) {
				SMsg.d(LOG_TAG, "old preferences file " + fileName + " removed");
			} else {
				SMsg.d(LOG_TAG, "Unable remove old preferences file " + fileName);
			}
		}
	}

	public static String getBaseDir(Context context) {
		checkVersion(context);
		String ds = getDefBase();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(BASE_DIR, ds);
	}

	private static boolean getConfig(Context context, String key, boolean def) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(key, def);
	}

	private static String getConfig(Context context, String key, String def) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(key, def);
	}

	/**
	 * Integer settings are stored as strings, so writers must use the String setConfig. A stored
	 * text that does not parse, such as "abc", gives def.
	 */
	private static int getConfig(Context context, String key, int def) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int r = def;
		String s = prefs.getString(key, Integer.toString(def));
		try {
			r = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			r = def;
		}
		return r;
	}

    public static boolean getShowOnBootLog(Context context) {
		return getConfig(context, SHOW_ONBOOT_LOG, false);
    }

    public static boolean getShowOnNetworkLog(Context context) {
		return getConfig(context, SHOW_ONNETWORK_LOG, false);
    }

	public static boolean getBrowseAsRoot(Context context) {
		return getConfig(context, BROWSE_AS_ROOT, false);
	}

	public static boolean getBigCloseButton(Context context) {
		return getConfig(context, TITLE_BIG_CLOSE, false);
	}

	public static boolean getViewFavorites(Context context) {
		return getConfig(context, VIEW_FAVORITES, false);
	}

	public static boolean getExportHome(Context context) {
		return getConfig(context, EXPORTHOME, true);
	}

	public static boolean getExtraGestures(Context context) {
		return getConfig(context, CON_EXTRAGESTURES, false);
	}

	public static boolean getHideScriptOptions(Context context) {
		return getConfig(context, MOD_HIDESCRIPTOPTIONS, false);
	}

	public static boolean getModSingleTouchFavListViewFavorites(Context context) {
		return getConfig(context, MOD_SINGLETOUCHFAVLIST, false);
	}

	public static boolean getAskWidgets(Context context) {
		return getConfig(context, EXT_ASKWIDGETS, true);
	}

	/**
	 * Boolean, int and String writers share one pattern. commit is synchronous, so a read right
	 * after sees the new value.
	 */
	private static void setConfig(Context context, String key, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

	private static void setConfig(Context context, String key, int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putInt(key, value);
		edit.commit();
	}

	private static void setConfig(Context context, String key, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putString(key, value);
		edit.commit();
	}

	public static void setAskWidgets(Context context, boolean value) {
		setConfig(context, EXT_ASKWIDGETS, value);
	}

	public static void setBrowseAsRoot(Context context, boolean value) {
		setConfig(context, BROWSE_AS_ROOT, value);
	}

	/**
	 * Branches on the key of the clicked preference. It always returns false, so default handling
	 * still runs; for example, the USE_ENGLISH checkbox still toggles.
	 */
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals(BASE_DIR)) {
			// Cambiar el directorio de Base
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String currentBase = prefs.getString(BASE_DIR, defValue);
			// Request code 1 ties this launch to the branch in onActivityResult that stores the
			// chosen path.
			FileBrowser.launch(parent, 1, currentBase, false, false, true, 
					getResources().getString(R.string.selecthomedir), Color.BLUE);

		} else if (preference.getKey().equals(CON_MAXLINES)) {

		} else if (preference.getKey().equals(CON_KEYSIZE)) {
			// With a null onClose the size dialog has no refresh button, and closing it runs
			// nothing.
			updateConsoleKeySize(this, null);
		} else if (preference.getKey().equals(CON_FONTSIZE)) {
			new FontSizeSelector(this, getFontSize(this)) {
				@Override
				protected void onClick(fontSizeCols fsc) {
					// Saves the chosen size as a string, because getFontSize reads it through the
					// string-parsing getConfig. It then retitles the preference with the size and
					// column count.
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Preferences.this);
					Editor edit = prefs.edit();
					edit.putString(CON_FONTSIZE, Integer.toString(fsc.fontSize));
					edit.commit();
					Preference fontSizePreference = Preferences.this.findPreference(CON_FONTSIZE);
					fontSizePreference.setTitle(composeFSTitle(fsc.fontSize, fsc.nColsPor));
				} 
			}.show();
		} else if (preference.getKey().equals(ADD_ALIAS_KEY)) {
			consoleExtraButtons.PreferencesAliasKeys.addAliasDialog(this);
		} else if (preference.getKey().equals(MOD_DEFAULTEDITOR)) {
			// A text/plain file intent used only to list the packages that can view text, so the
			// user can pick one.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://blaa.txt"), "text/plain");
			packageSelector psd = new packageSelector(this, intent) {
				@Override
				public void onClick(ActivityInfo info) {
					setDefaultEditor(info.packageName);
				}
			};
			psd.setTitle(R.string.texteditor);
			psd.setNegativeButton(R.string.cancel, null);
			psd.setPositiveButton(R.string.alwaysask, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setDefaultEditor("");	
				}
			});
			psd.show();
		} else if (preference.getKey().equals(USE_ENGLISH)) {
			// The new language only takes effect after a restart, so the dialog offers to kill the
			// whole process.
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.kill);
			adb.setMessage("You need reopen " +  getString(R.string.zt_app_name) + " in order to activate new languaje\nDo you want kill SManager?");
			adb.setNegativeButton(R.string.cancel, null);
			adb.setPositiveButton(R.string.kill, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					android.os.Process.killProcess(android.os.Process.myPid());	
				}
			});
			adb.show();
		}
		return false;
	}

	/**
	 * Shows a floating dialog with a preview key, width and height zoom controls, and a vibrate
	 * checkbox. Each zoom click saves the new size at once. Close runs onClose. When onClose is
	 * given, a refresh button is enabled after a change and runs onClose without closing the
	 * dialog.
	 */
	public static void updateConsoleKeySize(final Context context, final Runnable onClose) {
		final floatingDialog fd = new floatingDialog(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.consolekeyselector, null);

		final FrameLayout keyFrame = (FrameLayout) view.findViewById(R.id.fullkey3);
		final ZoomControls zcA = (ZoomControls) view.findViewById(R.id.ancho);
		final ZoomControls zcH = (ZoomControls) view.findViewById(R.id.alto);

		final CheckBox vibrateOnKey = (CheckBox) view.findViewById(R.id.vibrateonlandkeyboard);
		vibrateOnKey.setChecked(getVibrateOnKeyboardKeyPress(context));
		vibrateOnKey.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The checkbox writes through to CON_VIBRATEONKEYPRESS on every toggle, so closing
				// the dialog needs no extra save.
				setConfig(context,CON_VIBRATEONKEYPRESS, isChecked);
			}});

		// Not cancelable, so the Close button is the only way out and onClose always runs.
		fd.setCancelable(false);
		fd.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				if (onClose != null)
					onClose.run();
			}
		});
		
		if (onClose != null) {
			fd.setNegativeButtonNoDismiss(R.string.refresh, new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					// Refresh disables itself before running onClose; it is enabled again only
					// after the next size change.
					fd.setButtonEnabled(DialogInterface.BUTTON_NEGATIVE,false);
					onClose.run();
				}
			});
			// Starts disabled because nothing has changed yet.
			fd.setButtonEnabled(DialogInterface.BUTTON_NEGATIVE,false);
		}

		zcA.setZoomSpeed(100L);
		zcH.setZoomSpeed(100L);

		keyFrame.setPadding(1, 0, 1, 0);
		// The preview frame takes the stored width and height, already clamped by
		// getConsoleKeyWidthOrHeigth.
		int wi = getConsoleKeyWidth(context);
		int he = getConsoleKeyHeigth(context);
		keyFrame.setLayoutParams(new LinearLayout.LayoutParams(wi, he));

		int textSize = getConsoleKeyTextSizeSp(context);
		final TextView key = (TextView) keyFrame.findViewById(R.id.key);
		key.setText("5");
		key.setTextSize(textSize);
		final TextView maysKey = (TextView) keyFrame.findViewById(R.id.mayskey);
		maysKey.setText("%");
		// The secondary label uses half the main text size, so 16 sp gives 8 sp.
		maysKey.setTextSize(textSize/2);

		// The same listener serves both zoom controls; the parent's id tells whether width or
		// height changes. It then reads back the clamped stored values to resize the preview and
		// its text.
		final View.OnClickListener inc = new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				View vp = (View) v.getParent();
				if (vp.getId() == R.id.ancho) 
					Preferences.incConsoleKeyWidth(context,1);
				else
					Preferences.incConsoleKeyHeight(context,1);
				keyFrame.setLayoutParams(new LinearLayout.LayoutParams(
						getConsoleKeyWidth(context), getConsoleKeyHeigth(context)));
				view.requestLayout();
				int textSize = getConsoleKeyTextSizeSp(context);
				key.setTextSize(textSize);
				maysKey.setTextSize(textSize/2);
				fd.setButtonEnabled(DialogInterface.BUTTON_NEGATIVE,true);
			}
		};
		// Mirror of inc with a step of -1; the lower clamp to KKEY_MIN_SIZE happens in the inc
		// helpers.
		final View.OnClickListener dec = new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				View vp = (View) v.getParent();
				if (vp.getId() == R.id.ancho)
					Preferences.incConsoleKeyWidth(context,-1);
				else
					Preferences.incConsoleKeyHeight(context,-1);
				keyFrame.setLayoutParams(new LinearLayout.LayoutParams(
						getConsoleKeyWidth(context), getConsoleKeyHeigth(context)));
				view.requestLayout();
				int textSize = getConsoleKeyTextSizeSp(context);
				key.setTextSize(textSize);
				maysKey.setTextSize(textSize/2);
				fd.setButtonEnabled(DialogInterface.BUTTON_NEGATIVE,true);
			}
		};

		zcA.setOnZoomInClickListener(inc);
		zcA.setOnZoomOutClickListener(dec);
		zcH.setOnZoomInClickListener(inc);
		zcH.setOnZoomOutClickListener(dec);
		
		fd.setViewMeasuring(view);
		fd.show();
	}

	/**
	 * Defaults to 11 when the value is unset or not a number.
	 */
	public static int getFontSize(Context context) {
		return getConfig(context, CON_FONTSIZE, 11);
	}

	/**
	 * Any value outside 0..999999 becomes 0, which composeConMaxLines shows as unlimited.
	 */
	public static int getConMaxLines(Context context) {
		int r = getConfig(context, CON_MAXLINES, 0);
		if (r < 0 || r > 999999)
			r = 0;
		return r;
	}

	/**
	 * Values outside 0..99 fall back to 0.
	 */
	public static int getBrowserZoom(Context context) {
		int r = getConfig(context, BROWSER_ZOOM, 0);
		if (r < 0 || r > 99)
			r = 0;
		return r;
	}

	/**
	 * extraKey is a button name string, the key addExtraKeys gives each checkbox. The default true
	 * matches that checkbox default.
	 */
	public static boolean getShowKey(Context context, String extraKey) {
		return  getConfig(context, extraKey, true);
	}

	public static boolean getShowExtraKeys(Context context) {
		return  getConfig(context, SHOCONSOLEEXTRAKEYS, true);
	}

	public static boolean getOveridePath(Context context) {
		return  getConfig(context, OVERRIDE_PATH, true);
	}

	public static boolean getWakeLockEnabled(Context context) {
		return  getConfig(context, WAKELOCKENABLED, false);
	}

	public static boolean getShowUseBar(Context context) {
		return  getConfig(context, SMB_SHOWUSEBAR, true);
	}

	public static boolean getShowClose(Context context) {
		return  getConfig(context, SMB_SHOWCLOSE, true);
	}

	/**
	 * The default comes from the process PATH variable; when that is unset or empty, a fixed list
	 * of system bin directories is used.
	 */
	public static String getPathVar(Context context) {
		String sp = System.getenv("PATH");
		if (sp == null || sp.length() <= 0)
			sp = "/system/sbin:/system/bin:/system/xbin";
		return  getConfig(context, PATH_VAR, sp);
	}

	public static String getDefaultEditor(Context context) {
		return  getConfig(context, MOD_DEFAULTEDITOR, "");
	}

	/**
	 * Returns false whenever isInited is false, whatever value is stored.
	 */
	public static boolean getShowAliasKeys(Context context) {
		if (scriptManagerActivity.isInited(context))
			return getConfig(context, SHOCONSOLEALIASKEYS, true);
		else
			return false;
	}

	/**
	 * Same isInited gate as getShowAliasKeys.
	 */
	public static boolean getShowPushPin(Context context) {
		if (scriptManagerActivity.isInited(context))
			return getConfig(context, SHOPUSHPIN, true);
		else
			return false;
	}

	/**
	 * Registers on the default SharedPreferences. These keep listeners weakly, so callers must
	 * hold a strong reference to keep receiving changes.
	 */
	public static void addPreferencesChangeListener(final Context context, final SharedPreferences.OnSharedPreferenceChangeListener listener) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		p.registerOnSharedPreferenceChangeListener(listener);
	}

	public static void removePreferencesChangeListener(final Context context, final SharedPreferences.OnSharedPreferenceChangeListener listener) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		p.unregisterOnSharedPreferenceChangeListener(listener);
	}


	public static boolean getBookmarksOnNewBrowse(Context context) {
		return  getConfig(context, MOD_OPENBOOKMARKSONNEWBROWSE, true);
	}

	public static void setBookmarksOnNewBrowse(Context context, boolean newPref) {
		setConfig(context, MOD_OPENBOOKMARKSONNEWBROWSE, newPref);
	}

	public static boolean getVibrateOnBgShortcut(Context context) {
		return getConfig(context, MOD_VIBRATEONBGSHORTCUT, false);
	}

	/**
	 * Returns 0 on every API level except 15. On API 15 the hack setting, on by default, gives
	 * 999999. Otherwise it takes seconds clamped to 0..999 and converts them to milliseconds: 30
	 * gives 30000, and 5000 becomes 999, which gives 999000.
	 */
	public static int getForkTimeout(Context context) {
		int r = 0;
		if( Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ) {
			boolean hack = getConfig(context, BUG_YIELD_HACK, true);
			if( hack )
				r = 999999;
			else {
				r = getConfig(context, BUG_FORKTIMEOUT, 999);
				if (r < 0 || r > 999)
					r = 999;
				r *= 1000;
			}
		}
		return r;
	}

	/**
	 * The SMFragment overloads below delegate to the Context versions through the fragment's base
	 * context.
	 */
	public static int getBrowserZoom(SMFragment context) {
		return getBrowserZoom(context.getBaseContext());
	}

	public static void addPreferencesChangeListener(final SMFragment context, final SharedPreferences.OnSharedPreferenceChangeListener listener) {
		addPreferencesChangeListener(context.getBaseContext(), listener);
	}

	public static boolean getShowUseBar(SMFragment context) {
		return getShowUseBar(context.getBaseContext());
	}

	public static boolean getShowClose(SMFragment context) {
		return getShowClose(context.getBaseContext());
	}

	public static boolean getModSingleTouchFavListViewFavorites(SMFragment context) {
		return getModSingleTouchFavListViewFavorites(context.getBaseContext());
	}

	public static String getBaseDir(SMFragment context) {
		return getBaseDir(context.getBaseContext());
	}

	public static boolean getBrowseAsRoot(SMFragment context) {
		return getBrowseAsRoot(context.getBaseContext());
	}	

	public static boolean getBigCloseButton(SMFragment context) {
		return getBigCloseButton(context.getBaseContext());
	}	

	public static boolean getExtraGestures(SMFragment context) {
		return getExtraGestures(context.getBaseContext());
	}

	public static int getFontSize(SMFragment context) {
		return getFontSize(context.getBaseContext());
	}

	public static boolean getWakeLockEnabled(SMFragment context) {
		return getWakeLockEnabled(context.getBaseContext());
	}

	/**
	 * Steps down from 37 sp and stops at the first size where a "W" plus 2 px fits the width and
	 * height, and the size in pixels plus 2 fits the height. If the loop reaches 1 without a fit,
	 * 14 sp is returned.
	 */
	private static int getComputedConsoleTextSizeSp(final Context context, final int wi, final int he) {
		int tSP;
		Paint mPaintKey = new Paint();
		mPaintKey.setTypeface(android.graphics.Typeface.DEFAULT);
		Rect bounds = new Rect();

		for (tSP = KEY_MAX_TEXT_SIZE_SP; tSP > 1; tSP--) {
			mPaintKey.setTextSize(Misc.getSpToPixel(context, tSP));
			mPaintKey.getTextBounds("W", 0, 1, bounds);
			int w = bounds.width();
			int h = bounds.height();
			if (w + 2 > wi
					|| h + 2 > he
					|| Misc.getSpToPixel(context, tSP) + 2 > he)
				continue;
			else
				break;
		}
		if (tSP <= 1)
			tSP = KEY_STD_TEXT_SIZE_SP;
		return tSP;
	}

	/**
	 * Fills index 0 with 3/40 of the longer screen side and index 1 with a quarter of the shorter
	 * side. For example, 1920x1080 gives 144 and 270.
	 */
	private static void getMaxSizes(final Context context, int[] wiAltMax) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		int max = Math.max(dm.widthPixels, dm.heightPixels);
		int min = Math.min(dm.widthPixels, dm.heightPixels);
		wiAltMax[0] = max * 3 / 40;
		wiAltMax[1] = min / 4;
	}

	/**
	 * An unset (-1) or out-of-range stored size is computed from the current key size and cached
	 * as a string. The result is 80 percent of the stored value, so 20 gives 16.
	 */
	public static int getConsoleKeyTextSizeSp(Context context) {
		int tSP = getConfig(context, MOD_CONSOLETEXTKEYSIZE, -1);
		if (tSP < KEY_MIN_TEXT_SIZE_SP || tSP > KEY_MAX_TEXT_SIZE_SP) {
			tSP = getComputedConsoleTextSizeSp(context, getConsoleKeyWidth(context),
					getConsoleKeyHeigth(context));
			setConfig(context, MOD_CONSOLETEXTKEYSIZE, "" + tSP);
		}
		tSP = tSP * 8/10;
		return tSP;
	}

	/**
	 * Parses the "WxH" string. If it does not split into exactly two parts, the STD size is
	 * converted from dip to pixels. Otherwise the chosen part is raised to at least KKEY_MIN_SIZE
	 * and capped by the display maximum. For example, "40x300" on 1920x1080 gives width 40 and
	 * height 270.
	 */
	private static int getConsoleKeyWidthOrHeigth(final Context context, final boolean width) {
		String dims = getConfig(context, CON_KEYSIZE, "" + KKEY_STD_SIZE + "x" + KKEY_STD_SIZE);
		String[] splitted = dims.split("x");
		int result;
		if (splitted.length != 2) {
			result = Misc.getDipToPixel(context, KKEY_STD_SIZE);
		} else {
			final int[] wiAltMax = new int[2];
			getMaxSizes(context, wiAltMax);
			result = Math.max(KKEY_MIN_SIZE,Integer.parseInt(splitted[width ? 0 : 1]));
			result = Math.min(result, wiAltMax[width ? 0 : 1]);
		}
		return result;
	}

	public static int getConsoleKeyWidth(final Context context) {
		return getConsoleKeyWidthOrHeigth(context,true);
	}

	public static int getConsoleKeyHeigth(final Context context) {
		return getConsoleKeyWidthOrHeigth(context, false);
	}

	/**
	 * Steps the width, clamps it to 24..90 and keeps the current height. It recomputes the text
	 * size for the new box, then saves both values, so the next getConsoleKeyTextSizeSp returns
	 * the matching size.
	 */
	static void incConsoleKeyWidth(final Context context, final int v) {
		int wi = getConsoleKeyWidth(context);
		wi += v;
		wi = Math.min(Math.max(wi, KKEY_MIN_SIZE), KKEY_MAX_SIZE);
		int he = getConsoleKeyHeigth(context);
		setConfig(context, MOD_CONSOLETEXTKEYSIZE, "" + getComputedConsoleTextSizeSp(context, wi,he));	
		setConfig(context, CON_KEYSIZE, "" + wi + "x" + he);
	}

	/**
	 * Same as incConsoleKeyWidth with the roles of width and height swapped.
	 */
	static void incConsoleKeyHeight(final Context context, final int v) {
		int he = getConsoleKeyHeigth(context);
		he += v;
		he = Math.min(Math.max(he, KKEY_MIN_SIZE), KKEY_MAX_SIZE);
		int wi = getConsoleKeyWidth(context);
		setConfig(context, MOD_CONSOLETEXTKEYSIZE, "" + getComputedConsoleTextSizeSp(context, wi, he));	
		setConfig(context, CON_KEYSIZE, "" + wi + "x" + he);
	}
	
	public static boolean dontShowLandscapeExtraKeys(Context context) {
		return  getConfig(context, CON_DONTSHOWKEYBOARD, false);
	}

	/**
	 * Flips the stored flag by reading its current value and writing back the inverse.
	 */
	public static void switchDontShowLandscapeExtraKeys(Context context) {
		setConfig(context, CON_DONTSHOWKEYBOARD, !dontShowLandscapeExtraKeys(context));
	}

	public static boolean getVibrateOnKeyboardKeyPress(Context context) {
		return  getConfig(context, CON_VIBRATEONKEYPRESS, true);
	}

	public static boolean getUseEnglish(Context context) {
		return  getConfig(context, USE_ENGLISH, false);
	}
}
