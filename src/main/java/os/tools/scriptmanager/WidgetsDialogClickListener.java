/*
 * Handles buttons in the startup reminder view. Install opens the market page for
 * os.tools.smwidgets; browse-as-root saves the root preference, applies it to FilerootAux and
 * refreshes the content.
 */
package os.tools.scriptmanager;

import android.view.View;

import os.tools.browser.FilerootAux;
import os.tools.manager.Preferences;
import os.tools.utils.SystemTools;

final class WidgetsDialogClickListener implements View.OnClickListener
{
    WidgetsDialogClickListener(launcherActivity activity)
    {
        this.activity = activity;
    }

    public final void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.install:
                SystemTools.launchMarket(activity, "os.tools.smwidgets");                     
                break;                        

            case R.id.browseasroot:                            	
                Preferences.setBrowseAsRoot(activity, true);
                // The value is read back from the preferences so FilerootAux matches what was
                // stored.
                FilerootAux.setRootMode(Preferences.getBrowseAsRoot(activity));
                // Disabled so root mode cannot be turned on a second time.
                view.setEnabled(false);               
                activity.updateScriptManagerContent();
                break;                        
        }
    }
    
    final launcherActivity activity;
}
