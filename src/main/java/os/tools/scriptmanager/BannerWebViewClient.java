/*
 * Intercepts link loads in a BannerWebView and opens each non-empty URL in an external browsable
 * activity. It then reports the click, the presented screen and leaving the application to the ad
 * listener.
 */
package os.tools.scriptmanager;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Browser;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.ads.mediation.customevent.CustomEventBannerListener;

final class BannerWebViewClient extends WebViewClient
{
    BannerWebViewClient(BannerWebView webView, CustomEventBannerListener listener)
    {
        this.webView = webView;
        this.listener = listener;
    }
    
    public final boolean shouldOverrideUrlLoading(WebView view, String url) 
    {	            
        boolean failure = true;
        // Null or empty URLs return false, so the WebView loads them itself.
        if (url != null && url.length() != 0)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            String packageName = webView.getContext().getPackageName();
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, packageName);

            try
            {
                webView.getContext().startActivity(intent);
                failure = false;
            }
            catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

            // Listener events fire only once the activity has actually started.
            if (!failure)
            {
                listener.onClick();
                listener.onPresentScreen();
                listener.onLeaveApplication();
            }                
        }
        
        // True tells the WebView the URL was handled and must not load in the banner; false after
        // a failed launch lets the banner load it.
        return !failure;
    }
    
    final BannerWebView webView;
    final CustomEventBannerListener listener;    
}
