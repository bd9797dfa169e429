/*
 * Checks the web pages the app opens. These are the how-to page reached from the settings channel,
 * the link handling of ActivityWebView, and the inquiry page reached from the plan screen. loaded
 * parses the last URL loaded into a page's WebView. The tests compare the address without its
 * query, then the exact set of query parameter names, then a few of the values.
 */
package com.renvanix.l10s.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.renvanix.l10s.Gate;
import com.renvanix.l10s.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends Gate {

    /**
     * ActivityWebView and ActivityInquire both keep their WebView under R.id.webview, so the same
     * helper reads either.
     */
    private static Uri loaded(Activity page) {
        return Uri.parse(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    private static String title(Activity page) {
        return ((TextView) page.findViewById(R.id.common_topbar).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void howToPageOpensWithTheAccountsParametersAndCloses() throws Exception {
        // This local hides the inherited app field for the rest of the method.
        Application app = open();
        MainActivity main = Gate.main(null).get();
        Gate.channel(main, 6);
        main.findViewById(R.id.btn_howto).performClick();
        Gate.pass(100);
        Intent sent = shadowOf(main).getNextStartedActivity();
        ActivityWebView page = Robolectric.buildActivity(ActivityWebView.class, sent).setup().get();

        Uri url = loaded(page);
        // clearQuery keeps the scheme, host and path, so the base must equal url_help exactly. The
        // parameter set is compared next and must match with no extra names.
        assertEquals(app.getString(R.string.url_help), url.buildUpon().clearQuery().build().toString());
        assertEquals(new HashSet<>(Arrays.asList("akey", "loginid", "valid_tm", "android_ver", "app_ver", "carrier", "network", "device")),
                url.getQueryParameterNames());
        assertEquals(akey, url.getQueryParameter("akey"));
        assertEquals(MAIL, url.getQueryParameter("loginid"));
        assertEquals("GOOG", url.getQueryParameter("carrier"));
        assertEquals(app.getString(R.string.howto), title(page));

        page.findViewById(R.id.common_topbar).findViewById(R.id.button_left).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void aSoundOrVideoLinkWithNoAppForItIsDroppedQuietly() throws Exception {
        ActivityWebView page = Robolectric.buildActivity(ActivityWebView.class, new Intent(app, ActivityWebView.class)
                .putExtra("url", app.getString(R.string.url_help)).putExtra("title", "help")).setup().get();
        WebView web = page.findViewById(R.id.webview);
        // checkActivities(true) makes Robolectric's startActivity throw when no activity resolves
        // the intent. Both calls must still return true, so the client has to handle that case
        // itself and report the URL as handled.
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "opensafari://example.com/a.mp3"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "opensafari://example.com/a.mp4"));
    }

    @Test
    public void inquiryFromThePlanScreenCarriesTheDevicesParameters() throws Exception {
        Application app = open();
        ActivityConcept plans = Robolectric.buildActivity(ActivityConcept.class).setup().get();
        plans.findViewById(R.id.button_inquire).performClick();
        ActivityInquire page = Robolectric.buildActivity(ActivityInquire.class, shadowOf(plans).getNextStartedActivity()).setup().get();

        Uri url = loaded(page);
        // The inquiry page carries a different parameter set from the how-to page: gmail and t in
        // place of valid_tm, carrier and device.
        assertEquals("https://support.example/s/qt/contact/", url.buildUpon().clearQuery().build().toString());
        assertEquals(new HashSet<>(Arrays.asList("akey", "loginid", "app_ver", "gmail", "android_ver", "network", "t")),
                url.getQueryParameterNames());
        assertEquals(akey, url.getQueryParameter("akey"));
        assertEquals("2.0.20", url.getQueryParameter("app_ver"));
    }
}
