/*
 * Touch handler for a banner view. When the finger lifts, it opens the banner's URL in a browsable
 * activity and reports the click, the opened screen and leaving the app to the ad listener.
 */
package os.tools.scriptmanager;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Browser;
import android.view.MotionEvent;
import android.view.View;

import com.google.ads.mediation.customevent.CustomEventBannerListener;

/* ad hoc listener */
final class BannerClickListener implements View.OnTouchListener
{
    BannerClickListener(SManagerWebViewBanner banner, String url, CustomEventBannerListener listener)
    {
        this.banner = banner;
        this.url = url;
        this.listener = listener;
    }

    public final boolean onTouch(View v, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Tagging the intent with this app's package lets the browser reuse one window for
                // links from this app.
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, v.getContext().getPackageName());
                v.getContext().startActivity(intent);
                listener.onClick();
                listener.onPresentScreen();
                listener.onLeaveApplication();
            }catch (ActivityNotFoundException e) 
            { 
                // startActivity throws before the listener calls, so a missing browser sends no
                // click events.
                e.printStackTrace(); 
            }
        }            
        // Every touch event is consumed, down and move included, so the view never handles touches
        // itself.
        return true;
    }
    
    final SManagerWebViewBanner banner;
    final String url;
    final CustomEventBannerListener listener;
}
