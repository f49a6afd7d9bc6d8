/*
 * Runs SManagerWebViewBanner against a local HTTP server that serves one valid ad document and one
 * without an htmlString, and records every listener callback as a tag in a list so tests can check
 * the order of events. setUp starts the server on a free loopback port and builds an Activity.
 * fetch requests the banner and pumps the main looper until some callback has arrived. tearDown
 * stops the server after each test. The assertions cover the HTML loaded into the banner WebView,
 * the failure callback, and the click sequence that launches a browser intent.
 */
package os.tools.scriptmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SManagerWebViewBannerTest
{
    /**
     * The htmlString element holds entity-escaped HTML, and the first test expects the banner to
     * load it unescaped, so "&lt;a" arrives as "<a".
     */
    static final String AD = "<?xml version=\"1.0\"?>\n<ad>\n <request type=\"html\"/>\n"
            + " <htmlString>&lt;a href=\"http://example.com/\"&gt;Run scripts&lt;/a&gt;</htmlString>\n</ad>\n";

    HttpServer server;
    Activity activity;
    final List<String> events = new ArrayList<String>();
    View ad;

    /**
     * Each callback appends one tag to events, and onReceivedAd also keeps the view so the tests
     * can cast it to WebView.
     */
    final CustomEventBannerListener listener = new CustomEventBannerListener() {
        public void onReceivedAd(View view) { ad = view; events.add("received"); }
        public void onFailedToReceiveAd() { events.add("failed"); }
        public void onClick() { events.add("click"); }
        public void onPresentScreen() { events.add("present"); }
        public void onLeaveApplication() { events.add("leave"); }
    };

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, which fetch later reads back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/ad", AD);
        // A document with a request element but no htmlString, which the banner is expected to
        // report as a failure.
        serve("/bad", "<?xml version=\"1.0\"?>\n<ad>\n <request type=\"html\"/>\n</ad>\n");
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() { server.stop(0); }

    void serve(String path, final String body)
    {
        // The declared length is the byte count of the UTF-8 body, which can differ from the
        // string length for non-ASCII text.
        server.createContext(path, ex -> {
            byte[] b = body.getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
    }

    void fetch(String path) throws Exception
    {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        new SManagerWebViewBanner().requestBannerAd(listener, activity, "sm", url);
        // Polls up to 200 times at 50 ms, about 10 s in all, and stops as soon as any callback has
        // been recorded. Idling the main looper runs the work the banner posts back to it, so
        // without it no callback would arrive.
        for (int i = 0; i < 200 && events.isEmpty(); i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void fetchedHtmlIsShownInTheBannerWebView() throws Exception
    {
        fetch("/ad");
        assertEquals("[received]", events.toString());
        assertEquals("<a href=\"http://example.com/\">Run scripts</a>",
                shadowOf((WebView) ad).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void documentWithoutHtmlFailsToReceiveAd() throws Exception
    {
        fetch("/bad");
        assertEquals("[failed]", events.toString());
    }

    @Test
    public void clickOnBannerLinkOpensBrowser() throws Exception
    {
        fetch("/ad");
        WebView view = (WebView) ad;
        // Simulates a tap by calling the WebView client's URL override directly. The test expects
        // this to start an ACTION_VIEW intent for the link and to report click, present and leave
        // in that order.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.com/");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/", browser.getDataString());
        assertEquals("[received, click, present, leave]", events.toString());
    }
}
