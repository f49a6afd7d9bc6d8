/*
 * Delivers the result of an ad fetch on the UI thread. It builds a WebView from the fetched HTML
 * through the owner's banner and passes it to the ad listener, or it reports a failed ad.
 */
package os.tools.scriptmanager;

import android.webkit.WebView;

import java.io.UnsupportedEncodingException;

final class AdResultRunnable implements Runnable
{
    AdResultRunnable(HtmlFetchThread owner, String html)
    {
        this.owner = owner;
        this.html = html;
    }
    
    public final void run()
    {
        // Cleared only after the view is delivered, so null HTML and an encoding exception both
        // end in the one failure callback.
        boolean failure = true;
        if (html != null)
        {                                           
            try
            {   
                WebView webView = owner.banner.createWebView(owner.activity, owner.requestParams, html, owner.listener);                                    
                owner.listener.onReceivedAd(webView);
                failure = false;
            } 
            catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        }
        
        if (failure)
        {
            owner.listener.onFailedToReceiveAd();
        }            
    }
    
    final HtmlFetchThread owner;
    final String html;
}
