/*
 * Handles the install dialog for os.sdexternalapps: the neutral Install button opens its market
 * page, while Cancel and any other button just let the dialog close.
 */
package os.tools.scriptmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import os.tools.utils.SystemTools;

final class MarketLaunchClickListener implements android.content.DialogInterface.OnClickListener
{
    MarketLaunchClickListener(Activity activity)
    {
        this.activity = activity;
    }    

    public final void onClick(DialogInterface dialog, int which) 
    {
        switch(which)
        {
            case AlertDialog.BUTTON_NEUTRAL: /* Install */
               SystemTools.launchMarket(activity, "os.sdexternalapps");
                break;

            case AlertDialog.BUTTON_NEGATIVE: /* Cancel */
                break;
        }	
    }
    
    final Activity activity;
}
