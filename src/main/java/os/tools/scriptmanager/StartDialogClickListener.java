/*
 * Handles the startup reminder dialog: OK saves the inverse of the don't-ask check box as the
 * ask-widgets preference, then any button goes on to the boot dialog check.
 */
package os.tools.scriptmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import os.tools.manager.Preferences;

final class StartDialogClickListener implements android.content.DialogInterface.OnClickListener
{
    StartDialogClickListener(launcherActivity activity, LinearLayout rememberView)
    {
        this.activity = activity;
        this.layout = rememberView;
    }
    
    public final void onClick(DialogInterface dialog, int which) 
    {
        switch(which)
        {                    
            case AlertDialog.BUTTON_POSITIVE:
                /* Save check value */
                CheckBox checkBox = (CheckBox) layout.findViewById(R.id.dontask);						
                Preferences.setAskWidgets(activity, !checkBox.isChecked());
                break;
        } 

        /* will return to boot dialog if needed and has run only once */
        activity.showBootDialogIfNeeded();
        // Clearing the static flag makes later onCreate calls, such as on recreation, skip the
        // startup check and go straight to showBootDialogIfNeeded.
        launcherActivity.needsStartCheck = false;
    }
    
    final launcherActivity activity;
    final LinearLayout layout;
}
