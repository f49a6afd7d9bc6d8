/*
 * WebView for a banner ad whose link loads go through BannerWebViewClient to the given ad
 * listener.
 */
package os.tools.scriptmanager;

import android.app.Activity;
import android.webkit.WebView;

import com.google.ads.mediation.customevent.CustomEventBannerListener;

final class BannerWebView extends WebView 
{
    public BannerWebView(final Activity activity, CustomEventBannerListener listener)
    {
        super(activity);
        setWebViewClient(new BannerWebViewClient(this, listener));        
    }
}
