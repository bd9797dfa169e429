/*
 * Drives the notification dialog under Robolectric. Each test posts a notification through the
 * application while the main screen is flagged neither active nor alive, captures the
 * NotificationDialog intent that posting starts, and clicks the dialog's buttons by their visible
 * text. Where the open button leads depends on the showNotification arguments. Content "2" with
 * l10 off starts MainActivity, and the same content with l10 on starts SplashActivity. Content "7"
 * brings MainActivity up on the 設定 title with the profile view shown. The close button only
 * finishes the dialog and starts nothing.
 */
package com.renvanix.l10s.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renvanix.l10s.Gate;
import com.renvanix.l10s.L10SApplication;
import com.renvanix.l10s.R;
import com.renvanix.l10s.common.DataManager;
import com.renvanix.l10s.layoutparts.ProfileView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class NotificationDialogTest extends Gate {


    /** A notification posted while the app is in the background, and the dialog it opens. */
    private NotificationDialog notify(boolean l10, String content) throws Exception {
        // This assigns the app field inherited from Gate, so the tests can later read the
        // activities started on the same application.
        app = open();
        // Both flags are cleared before posting. The assertion below shows that this state makes
        // showNotification start NotificationDialog.
        DataManager.getInstance().setMainActivityActive(false);
        DataManager.getInstance().setMainActivityAlive(false);
        // The last argument, 77, is the notification id that the first test looks up in
        // NotificationManager before and after the open click.
        L10SApplication.getInstance().showNotification("お知らせ", "本文です", "main", content, true, "3", l10, false, false, 77);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationDialog.class.getName(), opened.getComponent().getClassName());
        // The dialog is built from the intent that was actually started, so it receives every
        // extra that showNotification put on it.
        return Robolectric.buildActivity(NotificationDialog.class, opened).setup().get();
    }

    /**
     * Searches the view tree depth-first for the first Button whose text equals text exactly, and
     * returns null when none matches. A renamed button therefore surfaces as a
     * NullPointerException on performClick rather than as an assertion failure.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void openOpensTheChannelAndClearsTheNotificationAndCloseOnlyCloses() throws Exception {
        NotificationDialog dialog = notify(false, "2");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals("お知らせ", ((TextView) dialog.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("本文です", ((TextView) dialog.findViewById(R.id.notification_message)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.background).getVisibility());
        assertNotNull(shadowOf(notifications).getNotification(77));

        // A single open click must do three things: start MainActivity with the content extra,
        // cancel notification 77, and finish the dialog.
        button(dialog.getWindow().getDecorView(), "アプリを開く").performClick();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("2", main.getStringExtra("content"));
        assertNull(shadowOf(notifications).getNotification(77));
        assertTrue(dialog.isFinishing());

        // A second dialog is built from the first one's intent because the first is already
        // finishing. Its close click must finish it without starting anything, which a null
        // getNextStartedActivity confirms.
        dialog = Robolectric.buildActivity(NotificationDialog.class, dialog.getIntent()).setup().get();
        button(dialog.getWindow().getDecorView(), app.getString(R.string.close)).performClick();
        assertTrue(dialog.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anEarthquakeAlertOpensTheStartScreenWhileTheServiceIsDown() throws Exception {
        NotificationDialog dialog = notify(true, "2");
        button(dialog.getWindow().getDecorView(), "アプリを開く").performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSettingsChannelOpensOnAFreshStart() throws Exception {
        NotificationDialog dialog = notify(false, "7");
        button(dialog.getWindow().getDecorView(), "アプリを開く").performClick();
        // Overlay permission is granted before MainActivity is built from the started intent. The
        // window focus change and Gate.pass come before the checks on the settings screen.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        main.windowFocusChanged(true);
        Gate.pass(1000);
        ProfileView profile = main.get().findViewById(R.id.profile_view);
        assertEquals("設定", ((TextView) main.get().findViewById(R.id.topbar_title)).getText().toString());
        assertTrue(profile.isInitialized());
        assertEquals(View.VISIBLE, profile.getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.mod_webview).getVisibility());
    }
}
