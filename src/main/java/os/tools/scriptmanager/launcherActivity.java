package os.tools.scriptmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import os.tools.browser.FilerootAux;
import os.tools.filterscript.configScriptDB;
import os.tools.main.launcherActivityReal;
import os.tools.manager.Preferences;
import os.tools.manager.scriptManagerActivity;
import os.tools.scheduler.schedulerDB;
import os.tools.utils.Misc;
import os.tools.utils.floatingDialog;

public class launcherActivity extends launcherActivityReal
{
    protected void onCreate(Bundle savedInstanceState)
    {
        if (!FilerootAux.initFilerrot(this))
        {
            Toast.makeText(this, "Unable init Fileroot", Toast.LENGTH_LONG).show();
            this.finish();
            super.onCreate(savedInstanceState);
        }
        else
        {
            super.onCreate(savedInstanceState);
            
            /* check whatever to show the widgets dialog */
            if (needsStartCheck)
            {
                if (Preferences.getAskWidgets(this))
                {
                    showStartupDialog();
                }
                else
                {
                    int installedWidgetsVersion = scriptManagerActivity.installedVersion(this, "os.tools.smwidgets");                    
                    if (installedWidgetsVersion > 0 && installedWidgetsVersion < widgetsMinVersion)
                    {
                        showStartupDialog();                        
                    }
                    else
                    {
                        needsStartCheck = false; /* do not check by recreation */
                        showBootDialogIfNeeded();
                    }
                }               
            }
            else
            {
                showBootDialogIfNeeded();
            }
        }            
    }

    /**
     * shows or not the initial dialog
     */
    final void showBootDialogIfNeeded()
    {
        /* check for the boot dialog */
        if (FilerootAux.isInstalledOnExternalSDCARD())
        {
            /* we want to show the boot dialog if there are some scripts marked as boot or we have scheduler events */
            int howMany = configScriptDB.getAllBootable(this, false).size();
            if (howMany > 0 || schedulerDB.hasActiveSchedule(this))
                showBootDialog(this);
        }
    }
    
    /**
     * On API 12 or newer, sends the activation broadcast to os.sdexternalapps
     * unless it is already among the BOOT_COMPLETED receivers.
     */
    public static void registerBootReceiver(Context activity)
    {        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            /* check whatever receivers are there to receice BOOT_COMPLETED */
            Intent bootIntent = new Intent(Intent.ACTION_BOOT_COMPLETED);
            bootIntent.setFlags(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES); 
            PackageManager pm = activity.getPackageManager();
            List<ResolveInfo> registeredReceivers = pm.queryBroadcastReceivers(bootIntent, 0);

            /* check if os.sdexternalapps is there */
            boolean found = false;
            for (ResolveInfo ri : registeredReceivers)
            {
                ActivityInfo aInfo = ri.activityInfo;
                if (aInfo != null)
                {
                    if ("os.sdexternalapps".equals(aInfo.packageName))
                    {
                        found = true;
                        break;
                    }
                }
            }

            /* send the activation intent to activate */
            if (!found)
            {
                Intent ai = new Intent("sdexternalapps.ACTIVATE_APP");
                ai.setComponent(new ComponentName("os.sdexternalapps", "os.sdexternalapps.OnBroadcastReceiver"));
                activity.sendBroadcast(ai);
            }
        }
    }

    /**
     * Shows the boot dialog: warns if os.sdexternalapps is on sd storage, asks to install it
     * if it is missing, otherwise activates it.
     */
    public static void showBootDialog(Activity activity)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(R.string.remember);

        /* can not be installed on sd storage */
        TextView tv = new TextView(activity);
        if (Misc.isInstalledOnSdCard(activity, "os.sdexternalapps"))
        {
            tv.setText("SMExternalSD can not be installed on External SD");
            dialog.setPositiveButton(R.string.ok, new AppSettingsClickListener(activity));
            dialog.setView(tv);
            dialog.show();
        }
        else if (!Misc.isInstalled(activity, "os.sdexternalapps"))
        {                
            SpannableString ss = new SpannableString(activity.getText(R.string.nobootifexternal));
            Linkify.addLinks(ss, Linkify.WEB_URLS);                    
            tv.setText(ss);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            dialog.setView(tv);

            final MarketLaunchClickListener marketListener = new MarketLaunchClickListener(activity);

            dialog.setNegativeButton(R.string.cancel, marketListener);
            dialog.setNeutralButton(R.string.install, marketListener);
            dialog.setCancelable(false);
            dialog.show();
        }
        else
        {
            registerBootReceiver(activity);
        }
    }

    /**
     * Shows the widgets/root mode reminder dialog unless there is nothing left to ask,
     * then goes on with the boot dialog check.
     */
    private void showStartupDialog()
    {
        int installedWidgetsVersion = scriptManagerActivity.installedVersion(this, "os.tools.smwidgets");
        boolean browseAsRoot = Preferences.getBrowseAsRoot(this);

        if (installedWidgetsVersion < widgetsMinVersion || !browseAsRoot)
        {            
            floatingDialog dialog = new floatingDialog(this);
            dialog.setMinimumWidthDip(300);
            dialog.setTitle(R.string.remember);

            WidgetsDialogClickListener listener = new WidgetsDialogClickListener(this);

            /* custom view with the SMWidgets and root mode advices */
            LinearLayout rememberView = (LinearLayout) ((LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.startremember, null);
            dialog.setPositiveButton(R.string.ok, new StartDialogClickListener(this, rememberView));
            dialog.setCancelable(false);

            /* will ask widgets only if not installed or outdated */
            if (installedWidgetsVersion >= widgetsMinVersion)
            {
                rememberView.findViewById(R.id.widgets).setVisibility(View.GONE);
            }
            else
            {                	
                if (installedWidgetsVersion > 0)
                {
                    Button sbutton = (Button)rememberView.findViewById(R.id.install);
                    sbutton.setText(R.string.update);
                    TextView tview = (TextView)rememberView.findViewById(R.id.widgetsinfo);
                    tview.setText(R.string.updatewidgets);
                }
                rememberView.findViewById(R.id.install).setOnClickListener(listener);
            }

            /* will ask root only if not configured */
            if (browseAsRoot)
            {
                rememberView.findViewById(R.id.root).setVisibility(View.GONE);
            }
            else
            {
                rememberView.findViewById(R.id.browseasroot).setOnClickListener(listener);
            }

            dialog.setView(rememberView);
            dialog.show(); 
        }
        else
        {
            showBootDialogIfNeeded();
        }
    }

    static boolean needsStartCheck = true;
    private static int widgetsMinVersion = 4;
}
