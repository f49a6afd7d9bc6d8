/*
 * Dialog button handler that opens the system's application details screen for os.sdexternalapps,
 * whichever button it is attached to.
 */
package os.tools.scriptmanager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

final class AppSettingsClickListener implements android.content.DialogInterface.OnClickListener
{
    AppSettingsClickListener(Activity activity)
    {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which)
    {   
        try
        {
        	// From Gingerbread on, the public details-settings action takes the package as a
        	// package: URI; older systems get an explicit intent to the Settings app's details
        	// screen instead.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        	{
	            Uri packageURI = Uri.parse("package:os.sdexternalapps");
	            Intent detailsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
	            activity.startActivity(detailsIntent);
        	}
        	else
        	{
        		Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName", "os.sdexternalapps");
                intent.putExtra("pkg", "os.sdexternalapps");
                activity.startActivity(intent);
        	}
        }
        catch(Exception e)
        {
            // Any failure to launch is only printed; the dialog still closes as usual.
            e.printStackTrace();
        }
    }

    final Activity activity;
}
