/*
 * Each test signs in, opens MainActivity, builds BgService from the intent the screen started, and
 * waits for exactly one login. It then feeds telegrams from telegram() and polls the screen's
 * texts, the area images' colour filters, or the sounds recorded by Screens.Sounds. A test that
 * leaves a quake showing calls cancel() before stop(). Shared state lives in the fields main,
 * service and prof, which start() sets.
 */
package com.renvanix.l10s.service;

import static com.renvanix.l10s.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.renvanix.l10s.R;
import com.renvanix.l10s.Screens;
import com.renvanix.l10s.WithServer;
import com.renvanix.l10s.activity.MainActivity;
import com.renvanix.l10s.common.UtilProf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Telegrams handed to the push server reach the main screen through BgService's socket. */
public class BgServiceTest extends WithServer {

    private static final String QUAKE = "ND20250106120350";
    private MainActivity main;
    private ServiceController<BgService> service;
    private final Screens.Sounds sounds = new Screens.Sounds();
    private UtilProf prof;

    @Test
    public void telegramIsShownWithEstimateColoursCountdownAndAnnouncementAndTheServiceStops() throws Exception {
        start();
        String now = now();
        server.telegram(telegram("37", "00", QUAKE, now, "66", "6+"));
        waitFor(() -> text(main, R.id.text_quakeCenter).equals("福島県浜通り"));

        assertEquals("M6.6", text(main, R.id.text_magnitude));
        assertEquals("10km", text(main, R.id.text_depth));
        // Expected date from the yyMMdd part of now: "250106120405" gives "2025年01月06日".
        assertEquals("20" + now.substring(0, 2) + "年" + now.substring(2, 4) + "月" + now.substring(4, 6) + "日",
                text(main, R.id.text_date));
        assertEquals("6強", text(main, R.id.text_scale));
        // at home (東京) by hand: 176 km away, intensity 2.46, the S wave 50 s after the origin time
        assertEquals("2", text(main, R.id.text_homeScale));
        int seconds = Integer.parseInt(text(main, R.id.text_countDown2));
        // The telegram's time is now, so up to ten seconds may pass between building it and
        // reading the view, and the countdown must still fall in 40 to 50.
        assertTrue(String.valueOf(seconds), seconds >= 40 && seconds <= 50);
        assertTrue(sounds.played(app, R.raw.up_to_2));
        // area() looks up image_area_<code>; a colour filter marks a tinted area and null an
        // untinted one.
        assertNotNull(area(9).getColorFilter());
        assertNotNull(area(10).getColorFilter());
        assertNull(area(14).getColorFilter());

        stop();
    }

    @Test
    public void cancelsCancelAndTrainingShowsOnlyWithTheTrainingSetting() throws Exception {
        start();
        server.telegram(telegram("37", "00", QUAKE, now(), "66", "6+"));
        waitFor(() -> sounds.played(app, R.raw.up_to_2));
        server.telegram(telegram("39", "00", QUAKE, now(), "66", "6+"));
        waitFor(() -> text(main, R.id.text_quakeCenter).equals(MainActivity.DEFAULT_TEXT));
        assertTrue(sounds.played(app, R.raw.up_to_cancel));

        // below every threshold (maximum 3, M4.0, under 1 at home), then a training telegram: neither is shown
        server.telegram(telegram("37", "00", "ND20250106120351", now(), "40", "03"));
        server.telegram(telegram("37", "20", "ND20250106120352", now(), "66", "6+"));
        // Waiting until this third, ordinary telegram shows gives the two before it time to be
        // handled before their sounds are checked as not played.
        server.telegram(telegram("37", "00", "ND20250106120353", now(), "66", "6+"));
        waitFor(() -> text(main, R.id.text_quakeCenter).equals("福島県浜通り"));
        assertFalse(sounds.played(app, R.raw.up_to_1less));
        assertFalse(sounds.played(app, R.raw.training_2));

        prof.setTrainingOnOff(true);
        // The same training kind that was ignored above must be announced and flagged once the
        // training setting is on.
        server.telegram(telegram("37", "20", "ND20250106120354", now(), "66", "6+"));
        waitFor(() -> sounds.played(app, R.raw.training_2));
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_training).getVisibility());
        stop();
    }

    @Test
    public void startupShowsTheLatestTelegramQuietly() throws Exception {
        // The telegram is queued before the service logs in, so it arrives at startup; it must be
        // shown but without the up_to_2 announcement.
        server.telegram(telegram("37", "00", QUAKE, now(), "66", "6+"));
        start();
        waitFor(() -> text(main, R.id.text_quakeCenter).equals("福島県浜通り"));
        assertEquals("M6.6", text(main, R.id.text_magnitude));
        assertFalse(sounds.played(app, R.raw.up_to_2));
        stop();
    }

    @Test
    public void stoppingTheServiceDoesNotWaitForTheServersNextLine() throws Exception {
        start();
        Screens.endApp(main);
        long begun = System.currentTimeMillis();
        service.destroy();
        // destroy() must return within five seconds with no line from the server; the keep-alive
        // is sent only afterwards, and the login count returning to 0 shows the socket thread
        // ended.
        assertTrue(System.currentTimeMillis() - begun < 5000);
        server.keepAlive();
        waitFor(() -> server.loggedIn() == 0);
    }

    @Test
    public void anAreaOfUnknownIntensityIsLeftUncoloured() throws Exception {
        start();
        String[] lines = telegram("37", "00", QUAKE, now(), "66", "6+");
        // Slashes replace the first area's intensity; area 9 must then stay untinted while area 10
        // keeps its colour.
        lines[4] = "EBI 251 S//// ////// 11 300 S5+5- ////// 11";
        server.telegram(lines);
        waitFor(() -> text(main, R.id.text_quakeCenter).equals("福島県浜通り"));
        assertNull(area(9).getColorFilter());
        assertNotNull(area(10).getColorFilter());
        cancel();
        stop();
    }

    @Test
    public void aQuakeAfterTheStopButtonIsStillCountedDownAloud() throws Exception {
        start();
        Screens.endApp(main);
        server.telegram(telegram("37", "00", QUAKE, now(), "66", "6+"));
        // Even after endApp closes the screen, the service must still play the countdown sound.
        waitFor(() -> sounds.played(app, R.raw.countdown_40));
        cancel();
        stop();
    }

    /** Ends the quake, so that the next test's main screen does not open on it. */
    private void cancel() throws Exception {
        server.telegram(telegram("39", "00", QUAKE, now(), "66", "6+"));
        waitFor(() -> text(main, R.id.text_quakeCenter).equals(MainActivity.DEFAULT_TEXT));
    }

    /** The main screen starts the service, as the phone would start it. */
    private void start() throws Exception {
        prof = signIn(paid("user@example.com", System.currentTimeMillis()));
        main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // The service is built from the intent MainActivity started, so it gets that intent's
        // action and extras; if the screen started no service, this intent is null.
        service = Robolectric.buildService(BgService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> server.loggedIn() == 1);
    }

    /** The phone stops the service; the socket thread ends with the next line from the server. */
    private void stop() throws Exception {
        Screens.endApp(main);
        // The 500 ms sleep means service.destroy() is already waiting when the keep-alive line
        // arrives; join makes sure the line was sent before the logout is awaited.
        Thread keepAlive = new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            server.keepAlive();
        });
        keepAlive.start();
        service.destroy();
        keepAlive.join();
        waitFor(() -> server.loggedIn() == 0);
    }

    private ImageView area(int code) {
        // getIdentifier returns 0 for an unknown name, and the lookup then gives null.
        return main.findViewById(main.getResources().getIdentifier("image_area_" + code, "id", app.getPackageName()));
    }

    private static String now() {
        // Locale.US keeps the digits ASCII and Asia/Tokyo sets the clock the telegrams use, giving
        // strings such as "250106120405".
        SimpleDateFormat jst = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
        jst.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return jst.format(new Date());
    }

    /**
     * Builds the six telegram lines from fixed templates. Type, kind and time go into the first
     * line, the time again into the second, the id into the third, and magnitude and maximum into
     * the fourth; the area line and the closing line are fixed. Callers may overwrite entries, as
     * with index 4 above.
     */
    private static String[] telegram(String type, String kind, String id, String time, String magnitude, String maximum) {
        return new String[] {type + " 03 " + kind + " " + time + " C11", time, id + " NCN001 JD////////////// JN///",
                "251 N370 E1408 010 " + magnitude + " " + maximum + " RK66324 RT01/// RC0////",
                "EBI 251 S6+6- ////// 11 300 S5+5- ////// 11", "9999="};
    }
}
