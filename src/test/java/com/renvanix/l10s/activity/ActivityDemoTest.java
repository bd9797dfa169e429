/*
 * Runs a training demo end to end: it picks an intensity and an arrival time on the demo screen,
 * starts the demo, then checks the main screen's training labels, the sounds recorded by
 * Screens.Sounds and the countdown ticking down. Phone.setUp prepares the application before the
 * main screen starts.
 */
package com.renvanix.l10s.activity;

import static com.renvanix.l10s.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.renvanix.l10s.R;
import com.renvanix.l10s.Screens;
import com.renvanix.l10s.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityDemoTest {

    @Test
    public void trainingShowsTheChosenIntensityAndSecondsWithSoundsAndCountdown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.setUp(app);
        Screens.Sounds sounds = new Screens.Sounds();
        MainActivity main = Screens.startMain(app);

        ActivityDemo demo = Robolectric.buildActivity(ActivityDemo.class).setup().get();
        choose(demo, R.id.btn_seismic_intensity, "震度５強", "5+");
        choose(demo, R.id.btn_time_to_arrive, "１０秒後", "10");
        demo.findViewById(R.id.button_start_demo).performClick();
        // The demo hands RESULT_OK back, and the main screen shows the training only after the
        // main looper is idled.
        assertEquals(Activity.RESULT_OK, shadowOf(demo).getResultCode());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("訓練", text(main, R.id.text_quakeCenter));
        assertEquals("5強", text(main, R.id.text_homeScale));
        assertEquals("5強", text(main, R.id.text_scale));
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_training).getVisibility());
        assertEquals("10", text(main, R.id.text_countDown2));
        assertTrue(sounds.played(app, R.raw.training_5plus));
        // the countdown is called out once the announcement has played
        long end = System.currentTimeMillis() + 10_000;
        // Sleeps 100 ms of real time and moves the looper clock on 500 ms per pass for up to 10 s,
        // so work off the main thread can progress while delayed main-thread steps run; the
        // countdown has to go from "10" to "8".
        while (!"8".equals(text(main, R.id.text_countDown1)) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals("8", text(main, R.id.text_countDown1));
        assertTrue(sounds.played(app, R.raw.countdown_09));
        Screens.endApp(main);
    }

    /**
     * Instead of opening the list screen, this feeds the demo the reply that screen would send,
     * with "label" and "value" extras, and then gives focus back as if the list had closed.
     */
    private static void choose(ActivityDemo demo, int button, String label, String value) {
        demo.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent list = shadowOf(demo).getNextStartedActivity();
        shadowOf(demo).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("label", label).putExtra("value", value));
        demo.onWindowFocusChanged(true);
    }
}
