/*
 * Application object that, on start, enables or disables the boot, external-apps and
 * network-change broadcast receivers according to the stored schedules and scripts. It also forces
 * English resources when the preference asks for it. The application context is kept in a static
 * field for code that has no context of its own. The static notify methods can be called again
 * whenever schedules or scripts change, so that the receiver states follow the data.
 */
package os.tools.main;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import java.util.Locale;

import os.tools.broadcasts.OnBootUpReceiver;
import os.tools.broadcasts.OnExternalAppsAvailableReceiver;
import os.tools.broadcasts.OnNetworkChangeReceiver;
import os.tools.filterscript.configScriptDB;
import os.tools.filterscript.configScriptFlags;
import os.tools.manager.Preferences;
import os.tools.scheduler.schedulerDB;

public class SManagerApp extends Application {

	private static final String LOG_TAG = SManagerApp.class.toString();
	
	private Locale locale = null;
	
	String EN_LANG = "en";
	
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// When the configuration changes and the preference asks for English, the English locale
    	// is applied to the base resources again if their language differs.
    	checkLanguaje();
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Set in onCreate; it is null before the application has been created.
     */
    private static Context context;

    public static Context getContext() {
        return SManagerApp.context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SManagerApp.context = getApplicationContext();
        
        // enable or disable the receivers
        this.checkComponents();
        
        // The locale changes only when English is requested and the current language differs;
        // Locale.setDefault also changes formatting for the rest of the process.
        if (Preferences.getUseEnglish(this)){
	        Configuration config = getBaseContext().getResources().getConfiguration();
	         
	        // Change locale settings in the app.
	        if (!config.locale.getLanguage().equals(EN_LANG)) {
	            locale = new Locale(EN_LANG);
	            Locale.setDefault(locale);
	            config.locale = locale;
	            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	        }
        }
    }
    
    /** enables or disables the receivers according to the stored schedules and scripts */
    private void checkComponents() {
    	// enable / disable external apps and on boot up components
        notifyUpdatedShedules(this);
        
        // enable / disable on boot up component
        notifyUpdatedBootUpScripts(this);
        
        // enable or disable netwrok change scripts execution
        notifyUpdatedNetworkChangeScripts(this);
    }

    private static void enableComponent(Context context, @SuppressWarnings("rawtypes") Class clazz, boolean enable) {
        // The target state is always an explicit enabled or disabled, never the manifest default.
        int enableCode = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        if (!enable)
            enableCode = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        ComponentName componentName = new ComponentName(context, clazz);

        // Writing only when the stored state differs skips needless package manager calls. A
        // component still in its default state differs from both values, so its first check writes
        // it. DONT_KILL_APP keeps the running process alive.
        if (context.getPackageManager().getComponentEnabledSetting(componentName) != enableCode)
            context.getPackageManager().setComponentEnabledSetting(componentName, enableCode, PackageManager.DONT_KILL_APP);
    }

    /**
     * activate external component receiver when a schedule is active,
     * and the on boot up receiver when a schedule or a bootable script exists
     */
    public static void notifyUpdatedShedules(Context context) {
        boolean activeSchedule = schedulerDB.hasActiveSchedule(context);
        enableComponent(context, OnExternalAppsAvailableReceiver.class, activeSchedule);

        // should be also activate on boot 
        boolean onbootup = ((activeSchedule || configScriptDB.getAllBootable(context, false).size() > 0));
        enableComponent(context, OnBootUpReceiver.class, onbootup);
    }
    
    public static void notifyUpdatedBootUpScripts(Context context) {
        boolean onbootup = (configScriptDB.getAllBootable(context, false).size() > 0) || 
				 schedulerDB.hasActiveSchedule(context);
        enableComponent(context, OnBootUpReceiver.class, onbootup);
    }
    
    public static void notifyUpdatedNetworkChangeScripts(Context context) {
    	// The network receiver is enabled only while at least one script carries the
    	// RUN_AT_NETWORK flag.
    	boolean onNetworkChange = (configScriptDB.getAll(context, 
				configScriptFlags.RUN_AT_NETWORK, false).size() > 0); 
        enableComponent(context, OnNetworkChangeReceiver.class, onNetworkChange);    	
    }

    private void checkLanguaje() {
        if (Preferences.getUseEnglish(this)){
            Configuration config = getBaseContext().getResources().getConfiguration();
            // Change locale settings in the app.
            if (!config.locale.getLanguage().equals(EN_LANG)) {
            	    locale = new Locale(EN_LANG);
            	    config.locale = locale;
 		            Locale.setDefault(locale);
 		            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            }
       }
    }
	
}
