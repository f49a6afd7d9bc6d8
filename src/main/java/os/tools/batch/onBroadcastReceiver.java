package os.tools.batch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;

import os.tools.browser.FilerootAux;
import os.tools.browser.MimeType;
import os.tools.filterscript.configScriptFlags;
import os.tools.manager.Preferences;
import os.tools.plugins.PluginManager;
import os.tools.scheduler.scheduleBroadcastReceiver;
import os.tools.scriptmanager.launcherActivity;
import os.tools.utils.Misc;
import os.tools.utils.SMsg;

public class onBroadcastReceiver extends BroadcastReceiver {
	public static final String ACTION_SHORTCUT_RUN = "os.devwom.smwidgets.ACTION_SHORTCUT_RUN";
	public static final String ACTION_WIDGET_EXECUTED = "os.devwom.smwidgets.ACTION_WIDGET_EXECUTED";
	private static final String ACTION_WIDGET_RUN = "os.devwom.smwidgets.ACTION_WIDGET_RUN";
	public static final String SMEXTERNALSD = "os.sdexternalapps";
	private static final String LOG_TAG = onBroadcastReceiver.class.getName();

	private String[] getEnviromentNetwork(Intent intent){
		NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
	    String reason = networkInfo.getReason() == null ? "" : networkInfo.getReason();
	    String[] exec = new String[] { 
	    		"SM_LAUNCHER=ONNETWORK",
	    	    "SM_NET_TYPE="+networkInfo.getTypeName(),
	    	    "SM_NET_SUBTYPE="+networkInfo.getSubtypeName(),
	    	    "SM_NET_REASON="+reason,
	    	    "SM_NET_CONNECTED="+(networkInfo.isConnected()?"1":"0"),
	    	    "SM_NET_FAILOVER="+(networkInfo.isFailover()?"1":"0"),
	    	    "SM_NET_ROAMING="+(networkInfo.isRoaming()?"1":"0"),
	    	    "SM_NET_AVAILABLE="+(networkInfo.isAvailable()?"1":"0")
			};
		
		return exec;
	}

    private String[] getEnviromentBoot(Intent intent){
        return new String[] {"SM_LAUNCHER=ONBOOT"};
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equals(Intent.ACTION_BOOT_COMPLETED) ||
		   "sdexternalapps.EXTERNAL_APPLICATIONS_AVAILABLE_AFTER_BOOT".equals(action)){
			//Activamos el planificador para el caso de que la sincronizacion haya terminado, 
			// para caso de que fuera appmove o sdextenalapps levantamos el broadcast cada vez
			if("sdexternalapps.EXTERNAL_APPLICATIONS_AVAILABLE_AFTER_BOOT".equals(action)
					|| !Misc.isInstalled(context, SMEXTERNALSD)){
				scheduleBroadcastReceiver.scheduleTasks(context);   /* Activa las alarmas de planificacion */
				multiScriptsLauncher.addEvent(context,
						configScriptFlags.RUN_AT_BOOT, true, getEnviromentBoot(intent), batchListActivity.TYPE_BOOT,
						Preferences.getShowOnBootLog(context));
			}
		}/* Comprobar que las instaladas despues del boot estan montadas */
		else if("sdexternalapps.EXTERNAL_APPLICATIONS_AVAILABLE".equals(action)){
			//Necesitamos un filerroot para obtener la ruta de la SD si esta montada
			FilerootAux.initFilerrot(context);
			if(FilerootAux.isInstalledOnExternalSDCARD())
				scheduleBroadcastReceiver.scheduleTasks(context);   /* Activa las alarmas de planificacion */
		}else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			multiScriptsLauncher.addEvent(context, configScriptFlags.RUN_AT_NETWORK, true,
					getEnviromentNetwork(intent), batchListActivity.TYPE_NETWORK,
					Preferences.getShowOnNetworkLog(context));
		}else if(action.equals(Intent.ACTION_PACKAGE_ADDED)
				|| action.equals(Intent.ACTION_PACKAGE_CHANGED)
				|| action.equals(Intent.ACTION_PACKAGE_REPLACED)
				|| action.equals(Intent.ACTION_PACKAGE_REMOVED)
				){
			MimeType.updateMimes();
            PluginManager.registerAddOns(context);
			if(SMEXTERNALSD.equals(intent.getData().getEncodedSchemeSpecificPart()))
				launcherActivity.registerBootReceiver(context);
		}else if(action.equals(ACTION_WIDGET_RUN)){
			String[] env = new String[] {"SM_LAUNCHER=WIDGET"};
			String[] parms = intent.getDataString().replace("scriptid://widget/id/", "").split("/");
			/* Lo lanzamos como background, pero le mostramos un dialogo de progreso */
			multiScriptsLauncher.addWidgetEvent(context, true, env, Long.valueOf(parms[0]), Long.valueOf(parms[1]));
		} else if(action.equals(ACTION_SHORTCUT_RUN)) {
			String[] env = new String[] {"SM_LAUNCHER=WIDGET"};
			String parms = intent.getDataString().replace("scriptid://scriptid/id/", "");
			long scriptId = Long.valueOf(parms);
			if (Preferences.getVibrateOnBgShortcut(context)) {
				Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(50);
			}
			// Se usa el elemento de actualización de widgets para saber que está
			// ejecutándose un script que fue invocado desde el shortcut, notamos esto poniendo
			// widgetId a un valor negativo
			multiScriptsLauncher.addWidgetEvent(context, true, env, -1, scriptId);
		} else {
			SMsg.e(LOG_TAG, "unexpected " + action + " action received");
		}
	}

	enum Estado {
		UNKNOWN,
		CONNECTED,
		NOT_CONNECTED
	}
}
