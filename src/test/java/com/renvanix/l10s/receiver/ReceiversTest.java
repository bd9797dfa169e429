/*
 * Broadcasts sent to the app check what its receivers start: boot starts BgService with the
 * "start" action, a package-replaced broadcast schedules LocationUpdateWorker only once auto GPS
 * is set in UtilProf, and an "akey" extra sent to SplashReceiver reaches UtilProf through
 * SplashActivity. Each test gets the application from open() and calls Gate.pass(100) after
 * sending, before it checks anything.
 */
package com.renvanix.l10s.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.renvanix.l10s.Gate;
import com.renvanix.l10s.SplashReceiver;
import com.renvanix.l10s.activity.SplashActivity;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.service.BgService;
import com.renvanix.l10s.work.LocationUpdateWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest extends Gate {

    @Test
    public void bootStartsTheTelegramService() throws Exception {
        Application app = open();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Gate.pass(100);
        // The shadow returns the oldest service start it recorded; if the boot receiver started
        // nothing this is null and the next line fails with a NullPointerException rather than an
        // assertion.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BgService.class.getName(), started.getComponent().getClassName());
        assertEquals("start", started.getAction());
    }

    @Test
    public void anUpdateRestartsTheLocationWorkOnlyWhenAutomaticLocationIsOn() throws Exception {
        Application app = open();
        // The same intent is sent twice: before setAutoGPS(true) it must leave the work
        // unscheduled, and after it the work must be running.
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName());
        app.sendBroadcast(replaced);
        Gate.pass(100);
        assertFalse(LocationUpdateWorker.isWorking(app));

        new UtilProf(app).setAutoGPS(true);
        app.sendBroadcast(replaced);
        Gate.pass(100);
        assertTrue(LocationUpdateWorker.isWorking(app));
    }

    @Test
    public void anAkeyHandedOverReachesTheStartScreen() throws Exception {
        Application app = open();
        app.sendBroadcast(new Intent(app, SplashReceiver.class).putExtra("akey", "HANDED"));
        Gate.pass(100);
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The recorded intent does not launch by itself; building SplashActivity with it runs the
        // lifecycle that stores the extra.
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        Gate.pass(100);
        assertEquals("HANDED", new UtilProf(app).getAkey());
    }
}
