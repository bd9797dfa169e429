/*
 * Tests the main screen under Gate: where the home marker sits, the channel selector and its eight
 * entries, each web channel's URL and query, links with the l10s scheme that switch channels, the
 * order of back-key actions, the overlay permission dialog, and the drawing of the rounded frame.
 * start opens the app through Gate and builds the main activity, optionally on a given content
 * value. assertPage compares the loaded URL without its query to a string resource and checks the
 * exact set of query keys, the akey and the app version.
 */
package com.renvanix.l10s.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanix.l10s.Gate;
import com.renvanix.l10s.R;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.layoutparts.ChSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Gate {


    /**
     * app is taken from the activity, so later UtilProf reads use the same application.
     */
    private MainActivity start(String content) throws Exception {
        open();
        MainActivity activity = Gate.main(content).get();
        app = activity.getApplication();
        return activity;
    }

    /**
     * Builds a rectangle from the view's position in its window and its size; a view at (10, 20)
     * that is 30 wide and 40 high gives (10, 20, 40, 60).
     */
    private static Rect frame(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static Uri loaded(MainActivity activity) {
        return Uri.parse(shadowOf(web(activity)).getLastLoadedUrl());
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.topbar_title)).getText().toString();
    }

    /**
     * Query keys are compared as sets, so one missing or extra parameter fails the check while
     * their order does not matter.
     */
    private void assertPage(MainActivity activity, int url, String... keys) {
        Uri uri = loaded(activity);
        assertEquals(activity.getString(url), uri.buildUpon().clearQuery().build().toString());
        assertEquals(new HashSet<>(Arrays.asList(keys)), uri.getQueryParameterNames());
        assertEquals(akey, uri.getQueryParameter("akey"));
        assertEquals("2.0.20", uri.getQueryParameter("app_ver"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mod_webview).getVisibility());
    }

    /**
     * The web channels other than the quake page share these five keys.
     */
    private void assertWebPage(MainActivity activity, int url) {
        assertPage(activity, url, "akey", "app_ver", "android_ver", "model", "network");
    }

    @Test
    public void mainScreenShowsTheHomeMarkerInTheHomeArea() throws Exception {
        MainActivity activity = start(null);
        View home = activity.findViewById(R.id.image_home);
        assertEquals(View.VISIBLE, home.getVisibility());
        // The home marker only has to overlap area 14's frame, not lie inside it.
        assertTrue(Rect.intersects(frame(home), frame(activity.findViewById(R.id.image_area_14))));
        assertEquals(new UtilProf(app).getPointName(), ((TextView) activity.findViewById(R.id.text_home)).getText().toString());
        assertEquals("緊急地震速報", title(activity));
    }

    @Test
    public void selectorOpensClosesAndSwitchesChannels() throws Exception {
        MainActivity activity = start(null);
        ChSelector selector = activity.findViewById(R.id.ch_selector);
        activity.findViewById(R.id.topbar).performClick();
        Gate.pass(1000);
        assertTrue(selector.isOpen());
        // Opening the selector lists 8 channels, and a click on its background closes it again.
        assertEquals(8, ((ListView) activity.findViewById(R.id.cs_listview)).getAdapter().getCount());
        activity.findViewById(R.id.cs_bg).performClick();
        Gate.pass(1000);
        assertFalse(selector.isOpen());

        // Channel 2 loads the tsunami page; channel 6 shows the profile view and hides the web
        // view; channel 0 hides both.
        Gate.channel(activity, 2);
        assertFalse(selector.isOpen());
        assertEquals("津波情報", title(activity));
        assertWebPage(activity, R.string.url_tsunami);

        Gate.channel(activity, 6);
        assertEquals("設定", title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.profile_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mod_webview).getVisibility());

        Gate.channel(activity, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.profile_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mod_webview).getVisibility());
    }

    @Test
    public void selectorListsEveryChannelWhateverChannelTheScreenOpensOn() throws Exception {
        // Opening on content "4" or "10" still gives the selector all 8 entries.
        for (String content : new String[]{"4", "10"}) {
            MainActivity activity = start(content);
            assertEquals(8, ((ListView) activity.findViewById(R.id.cs_listview)).getAdapter().getCount());
        }
    }

    @Test
    public void eachWebChannelLoadsItsUrlWithItsParameters() throws Exception {
        MainActivity activity = start(null);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.5);
        fix.setTime(System.currentTimeMillis());
        // The fix is delivered before channel 1 opens, so the quake URL carries lat 35.5 and lon
        // 139.5.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        Gate.pass(100);

        Gate.channel(activity, 1);
        assertPage(activity, R.string.url_quake, "akey", "lat", "lon", "devtoken", "car", "app_ver", "android_ver", "model");
        assertEquals("35.5", loaded(activity).getQueryParameter("lat"));
        assertEquals("139.5", loaded(activity).getQueryParameter("lon"));
        assertEquals("GOOG", loaded(activity).getQueryParameter("car"));
        Gate.channel(activity, 3);
        assertWebPage(activity, R.string.url_chisho);
        Gate.channel(activity, 4);
        assertWebPage(activity, R.string.url_kunren);
        Gate.channel(activity, 5);
        assertWebPage(activity, R.string.url_column);
        Gate.channel(activity, 7);
        assertWebPage(activity, R.string.url_info);
    }

    @Test
    public void appLinksSwitchChannels() throws Exception {
        MainActivity activity = start(null);
        WebViewClient client = shadowOf(web(activity)).getWebViewClient();

        // l10s links are consumed, returning true and switching channel, and the "#kunren"
        // fragment still leads to the settings channel; an https link returns false, so the
        // WebView loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(web(activity), "l10s://Column"));
        Gate.pass(1000);
        assertEquals("コラム", title(activity));
        assertWebPage(activity, R.string.url_column);

        assertTrue(client.shouldOverrideUrlLoading(web(activity), "l10s://Profile#kunren"));
        Gate.pass(1000);
        assertEquals("設定", title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.profile_view).getVisibility());

        assertTrue(client.shouldOverrideUrlLoading(web(activity), "l10s://Last10sec"));
        Gate.pass(1000);
        assertEquals("緊急地震速報", title(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.profile_view).getVisibility());

        assertFalse(client.shouldOverrideUrlLoading(web(activity), "https://example.com/"));
    }

    @Test
    public void backKeyClosesTheSelectorThenGoesBackInThePageThenLeaves() throws Exception {
        MainActivity activity = start(null);
        // One ACTION_DOWN event is dispatched three times, and each press takes the next step.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        ChSelector selector = activity.findViewById(R.id.ch_selector);

        Gate.channel(activity, 2);
        String first = shadowOf(web(activity)).getLastLoadedUrl();
        // The page is reported finished and two entries are pushed, so the web view has a page to
        // go back to.
        shadowOf(web(activity)).getWebViewClient().onPageFinished(web(activity), first);
        // the page stays in the history it clears when it has loaded, then a link in it is followed
        shadowOf(web(activity)).pushEntryToHistory(first);
        shadowOf(web(activity)).pushEntryToHistory(first + "list");
        activity.findViewById(R.id.topbar).performClick();
        Gate.pass(1000);

        // The first press only closes the open selector, the second goes back once in the page,
        // and the third moves the task to the back without finishing the activity.
        activity.dispatchKeyEvent(back);
        Gate.pass(1000);
        assertFalse(selector.isOpen());
        assertEquals(0, shadowOf(web(activity)).getGoBackInvocations());

        activity.dispatchKeyEvent(back);
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        activity.dispatchKeyEvent(back);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void overlayDialogOpensTheSettingAndStaysAwayOnceToldNotToAskAgain() throws Exception {
        app = open();
        // A fresh main screen shows the overlay dialog; ticking the checkbox and pressing the
        // positive button opens the overlay settings for this package and stores the flag as
        // false.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        CheckBox never = dialog.findViewById(R.id.checkbox);
        assertEquals(app.getString(R.string.never_display_again), never.getText().toString());
        never.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Gate.pass(100);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertFalse(new UtilProf(app).isShowOverlayPermissionDialog());

        // After the dialog record is cleared, a second main screen opens with no dialog at all.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundedFrameClipsItsBackgroundToTheCorners() {
        // The native graphics mode gives real pixels, so in the 100×60 frame the pixel at (1, 1)
        // by the corner stays transparent while the centre pixel at (50, 30) is red.
        FrameLayoutRoundedCorner frame = new FrameLayoutRoundedCorner(app);
        frame.setBackgroundColor(Color.RED);
        frame.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 100, 60);
        Bitmap drawn = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(drawn));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(1, 1));
        assertEquals(Color.RED, drawn.getPixel(50, 30));
    }
}
