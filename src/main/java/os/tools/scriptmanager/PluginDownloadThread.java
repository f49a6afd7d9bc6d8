/*
 * Downloads a plugin file in the background. It fetches the URL into the given file, then, under a
 * lock on the shared SManagerWebViewBanner.plugins list, drops every cached PluginEntry with this
 * plugin id so the replaced file is loaded afresh. Only failure is reported to the ad listener,
 * from this background thread.
 */
package os.tools.scriptmanager;

import android.app.Activity;

import com.google.ads.mediation.customevent.CustomEventBannerListener;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import os.tools.browser.FilerootAux;
import os.tools.utils.SystemTools;

final class PluginDownloadThread extends Thread
{
    
    PluginDownloadThread(File file, Activity activity, String url, String pluginId, CustomEventBannerListener listener)
    {
        this.file = file;
        this.activity = activity;
        this.url = url;
        this.pluginId = pluginId;
        this.listener = listener;
    }
    
    public final void run()
    {
        boolean failure = true;
        FilerootAux filer = new FilerootAux(file.getAbsolutePath()); 
        
        try
        {
            // If the download throws, the cache is left untouched and failure stays true.
            SystemTools.downloadAndSave(activity.getBaseContext(), new URL(url), filer); 
            /*
             * drop the cached entries of this plugin, as its file was just replaced
             */
            synchronized (SManagerWebViewBanner.plugins)
            {
                for(int k = 0; k < SManagerWebViewBanner.plugins.size(); k++)
                {
                    final PluginEntry pentry = (PluginEntry) SManagerWebViewBanner.plugins.get(k);                                                
                    if (pentry.pluginId.equals(this.pluginId))
                    {
                        // Decrementing k after a removal rechecks the index the next entry slid
                        // into. For ids [a, b, a] and id a, k goes 0, back to 0 for b, then 1
                        // removes the second a.
                        SManagerWebViewBanner.plugins.remove(k--);                                                            
                    }
                }
            }             
            failure = false;
            
        } catch (MalformedURLException e) {
            e.printStackTrace(); /* do nothing, failure allready true in this case */
        } catch (IOException e) {
            e.printStackTrace(); /* do nothing, failure allready true in this case */
        }
        
        /* on any problem let the listener known */
        if (failure)
        {
            listener.onFailedToReceiveAd();
        }            
    }
    
    final File file;
    final Activity activity; 
    final String url;
    final String pluginId; 
    final CustomEventBannerListener listener;
}
