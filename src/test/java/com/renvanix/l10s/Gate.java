package com.renvanix.l10s;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.renvanix.l10s.activity.MainActivity;
import com.renvanix.l10s.common.SettingInfo;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.start.Phone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Behind the start-up gate: the phone's part, the permissions granted and a logged-in account valid for a day. */
public final class Gate {

    public static final String AKEY = "AKEY5";
    public static final String MAIL = "user@example.com";

    private Gate() {
    }

    public static Application open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.setUp(app);
        // a new process holds no audio state yet
        SettingInfo.getInstance().utilAudio = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        UtilProf prof = new UtilProf(app);
        prof.setAgreeToPrivacyPolicy(true);
        prof.setAkey(AKEY);
        prof.setMailAddress(MAIL);
        prof.setPassword("secret");
        prof.setValidTm(String.valueOf(System.currentTimeMillis() / 1000 + 86400));
        return app;
    }

    /** The main screen, once the gate is open, with the overlay permission given, in focus. */
    public static ActivityController<MainActivity> main(String content) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        Intent intent = new Intent(app, MainActivity.class);
        if (content != null) {
            intent.putExtra("content", content);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        pass(1000);
        return controller;
    }

    /** Lets the main looper run for the given time in frame-sized steps, as animations need. */
    public static void pass(long millis) {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the main looper until the condition holds (background threads answer in real time). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
