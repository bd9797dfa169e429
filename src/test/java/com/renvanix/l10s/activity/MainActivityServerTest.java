/*
 * Checks what reaches the test server from the main screen and from UtilProf: the profile on first
 * start and after the training toggle, the position after a location fix, and setting changes made
 * while a send is in progress or after a position update. The server's Account holds the last
 * profile map and the latitude and longitude as strings, and each test polls those with waitFor.
 */
package com.renvanix.l10s.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renvanix.l10s.R;
import com.renvanix.l10s.WithServer;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.server.Server;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the main screen sends the server: the profile settings and the position. */
public class MainActivityServerTest extends WithServer {

    @Test
    public void theProfileIsSentOnTheFirstStartAndAgainOnceChanged() throws Exception {
        Server.Account account = paid("taro@example.com", System.currentTimeMillis());
        signIn(account);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The first start sends the profile with training "0" and pointAreaCode "14".
        waitFor(() -> "0".equals(account.profile.get("training")));
        assertEquals("14", account.profile.get("pointAreaCode"));

        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("content", "7"));
        // The slider is driven with a down and an up touch at the same time and point, which turns
        // training on, and the profile is sent again with "1".
        View slider = controller.get().findViewById(R.id.toggle_training_on).findViewById(R.id.toggle_slider);
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> "1".equals(account.profile.get("training")));
    }

    @Test
    public void thePositionIsSentAfterAFix() throws Exception {
        Server.Account account = paid("taro@example.com", System.currentTimeMillis());
        signIn(account);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location and the network provider are enabled before the activity is set up, so the fix
        // simulated later is delivered to it.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Robolectric.buildActivity(MainActivity.class).setup();

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(34.69);
        fix.setLongitude(135.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        waitFor(() -> account.lat != null);
        // The fix reaches the server as the strings "34.69" and "135.5".
        assertEquals("34.69", account.lat);
        assertEquals("135.5", account.lon);
    }

    @Test
    public void aChangeMadeWhileTheProfileIsSentIsSentAfterIt() throws Exception {
        Server.Account account = paid("taro@example.com", System.currentTimeMillis());
        UtilProf settings = signIn(account);
        // The change is made after firstTime and only once the config is saved, then startTimer
        // has to deliver maxScale "4"; stopTimer runs only if that wait succeeds.
        settings.firstTime();
        settings.setMaxScale("4");
        waitFor(settings::getConfigSaved);
        settings.startTimer();
        waitFor(() -> "4".equals(account.profile.get("maxScale")));
        settings.stopTimer();
    }

    @Test
    public void aPositionUpdateLeavesAWaitingChangeToBeSent() throws Exception {
        Server.Account account = paid("taro@example.com", System.currentTimeMillis());
        UtilProf settings = signIn(account);
        settings.setMaxScale("4");
        // The position update is sent first, and the maxScale change made before it still has to
        // arrive once the timer runs.
        settings.updateLatLon("34.25", "133.5", 0);
        waitFor(() -> "133.5".equals(account.lon));
        settings.startTimer();
        waitFor(() -> "4".equals(account.profile.get("maxScale")));
        settings.stopTimer();
    }
}
