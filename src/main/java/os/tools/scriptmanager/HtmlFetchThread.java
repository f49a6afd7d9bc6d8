/*
 * Fetches a banner ad in the background. It downloads an XML response through the banner, pulls
 * the text of its htmlString element with an XmlPullParser, then posts an AdResultRunnable to the
 * activity's UI thread with that HTML or null. The banner, activity, listener and request
 * parameters are kept as fields so the runnable can read them from its owner. The thread must be
 * started, not run directly, to keep the fetch off the caller's thread.
 */
package os.tools.scriptmanager;

import android.app.Activity;
import android.util.Xml;

import com.google.ads.mediation.customevent.CustomEventBannerListener;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class HtmlFetchThread extends Thread
{
    HtmlFetchThread(SManagerWebViewBanner banner, String url, Activity activity, CustomEventBannerListener listener, String[] requestParams)
    {
        this.banner = banner;
        this.url = url;
        this.activity = activity;
        this.listener = listener;
        this.requestParams = requestParams;
    }
    
    public final void run()
    {                    
        String xmlString = banner.getUrl(url);
        XmlPullParser parser = Xml.newPullParser();
        String xmlHtmlTag = null;
        String html = null;
        
        try
        {
            // A null response makes the StringReader throw, which is caught below, so html stays
            // null and the runnable reports failure.
            parser.setInput(new StringReader(xmlString));
            int eventType = parser.getEventType();
            
            while (eventType != XmlPullParser.END_DOCUMENT) 
            {
                switch (eventType) 
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                            
                    case XmlPullParser.START_TAG:
                        // The current element name is remembered so that TEXT events can be
                        // matched to their enclosing tag.
                        xmlHtmlTag =  parser.getName();
                        if ("request".equals(xmlHtmlTag))
                        {
                            for(int i = 0; i < parser.getAttributeCount(); i++)
                            {
                                String attrName = parser.getAttributeName(i);                                
                                if (attrName.equals("type")) 
                                {                                       
                                    parser.getAttributeValue(i);
                                    break; /* we care only about that single attribute */
                                }
                            }                  
                       }
                       break;
                            
                    case XmlPullParser.TEXT:                        
                        // Only text directly inside htmlString is kept; with several such
                        // elements, the last one wins.
                        if ("htmlString".equals(xmlHtmlTag)) {
                            html = parser.getText();
                        }
                        break;
                            
                    case XmlPullParser.END_TAG:
                        // Clearing on any end tag stops text after the closing htmlString tag from
                        // being taken as HTML.
                        xmlHtmlTag = null;
                        break;                    
                }           
                    
                eventType = parser.next();
            }            
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Posted even after a parse error, so HTML read before the error is still delivered and
        // the listener is answered on the UI thread.
        activity.runOnUiThread(new AdResultRunnable(this, html));
        
    }
    
    final SManagerWebViewBanner banner;
    final String url;
    final Activity activity;
    final CustomEventBannerListener listener;
    final String[] requestParams;            
}
