/*
 * Implements the ad SDK's custom banner event. requestBannerAd hands the banner URL, the activity
 * and the listener to an HtmlFetchThread. getUrl fetches a document's text, and createWebView
 * loads html into a BannerWebView tied to the listener. Both are package-visible.
 */
package os.tools.scriptmanager;

import android.app.Activity;
import android.webkit.WebView;

import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/* ad banner custom event: fetches the banner document and shows its html in a WebView */
public final class SManagerWebViewBanner implements CustomEventBanner
{
    static final List plugins = new ArrayList();

    /* called by the ad SDK; serverParameter is the banner document's URL */
    public void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label, String serverParameter)
    {
        // The label and URL go to the thread as the request parameters, and the work runs off the
        // calling thread.
        new HtmlFetchThread(this, serverParameter, activity, listener, new String[] { label, serverParameter }).start();
    }

    /* body of an HTTP GET, null on any problem */
    String getUrl(String url)
    {
        InputStream in = null;
        try
        {
            in = new URL(url).openConnection().getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // Reads to the end of the stream in 1 KB chunks, then decodes the whole body as UTF-8.
            while ((len = in.read(buf)) != -1)
            {
                out.write(buf, 0, len);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Exception e) {}
        }
    }

    WebView createWebView(Activity activity, String[] requestParams, String html, CustomEventBannerListener listener) throws UnsupportedEncodingException
    {
        BannerWebView webView = new BannerWebView(activity, listener);
        // With no base URL the html loads as about:blank, so relative links in it do not resolve.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        return webView;
    }
}
