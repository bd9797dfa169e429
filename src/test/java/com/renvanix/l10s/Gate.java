package com.renvanix.l10s;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.renvanix.l10s.activity.MainActivity;
import com.renvanix.l10s.common.SettingInfo;
import com.renvanix.l10s.layoutparts.ToggleSlider;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/**
 * Behind the start-up gate, with the stand-in server: the phone's part, the permissions the start
 * screen asks for granted, and logged in with an account paid on the server.
 */
public abstract class Gate extends WithServer {

    protected static final String MAIL = "user@example.com";

    protected String akey;

    protected Application open() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // a new process holds no audio state yet, and WorkManager's initializer provider (which
        // Robolectric does not create) makes its instance
        SettingInfo.getInstance().utilAudio = null;
        if (WorkManagerImpl.getInstance() != null) {
            WorkManagerImpl.getInstance().getWorkDatabase().close();
        }
        Configuration work = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, work, new WorkManagerTaskExecutor(work.getTaskExecutor())));
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        akey = signIn(paid(MAIL, System.currentTimeMillis())).getAkey();
        return app;
    }

    /** Lets the settings timer (it ticks each second) queue its last submit before the server drains. */
    @After
    public void lastTick() throws InterruptedException {
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Opens the channel selector of the main screen and picks a row of it. */
    public static void channel(MainActivity main, int row) {
        main.findViewById(R.id.topbar).performClick();
        pass(1000);
        shadowOf((ListView) main.findViewById(R.id.cs_listview)).performItemClick(row);
        pass(1000);
    }

    /** Drags a settings toggle to one end and lets go (a quick tap there flips it the same way). */
    public static void slide(View row, boolean on) {
        ToggleSlider slider = row.findViewById(R.id.toggle_slider);
        slider.scrollTo(on ? 0 : slider.getChildAt(0).getWidth(), 0);
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        pass(200);
    }

    /** Lets the main looper run for the given time in frame-sized steps, as animations need. */
    public static void pass(long millis) {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
