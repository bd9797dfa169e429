/*
 * Drives FCMService.onMessageReceived with data maps built by quake, far and cancel, then checks
 * the notifications posted, the media players created, any activity started, and what the app
 * stores in DataManager, UtilProf and L10SApplication. setUp marks the main screen as neither
 * active nor alive and records every player as it is created, so sounds.size() counts the alerts
 * sounded. Tests change the profile's thresholds between pushes and read the outcome after each
 * one. The last test serves non-JSON replies on a local port to exercise the token upload's
 * retries.
 */
package com.renvanix.l10s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.renvanix.l10s.activity.MainActivity;
import com.renvanix.l10s.activity.NotificationDialog;
import com.renvanix.l10s.common.DataManager;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.start.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/** Pushes as FCM hands them to FCMService.onMessageReceived. */
@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {

    private Application app;
    private FCMService service;
    private UtilProf prof;
    /**
     * Shadows of the players the app creates, in order; their count is how tests tell whether a
     * push sounded an alert.
     */
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
    /**
     * Gives every pushed message a new id, even when the same data is pushed again.
     */
    private int pushes;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Phone.setUp(app);
        // The profile the service reads its thresholds and key from; tests read the last notified
        // quake back through it.
        prof = new UtilProf(app, true);
        prof.setAkey("akey-test");
        // With the main screen neither active nor alive, a quake push opens NotificationDialog;
        // one test sets alive to reach the other branch.
        DataManager.getInstance().setMainActivityActive(false);
        DataManager.getInstance().setMainActivityAlive(false);
        // Registered before the service is created, so no player made while a push is handled goes
        // unrecorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        service = Robolectric.buildService(FCMService.class).create().get();
    }

    @Test
    public void earthquakePushEstimatesAtHomeNotifiesPlaysAndOpensTheDialog() {
        // The current Japan time makes the eqid fresh on each run and keeps the quake inside the
        // time window.
        String now = jst(0);
        String eqid = "ND" + now;
        push(quake(eqid, now, "6.5", "5-"));

        // home 東京 (35.69N 139.69E), epicentre 35.5N 139.7E 10 km M6.5: intensity 4.59 by hand
        String text = "緊急地震速報 " + now.substring(0, 4) + "年" + now.substring(4, 6) + "月" + now.substring(6, 8)
                + "日 " + now.substring(8, 10) + "時" + now.substring(10, 12)
                + "分、東京湾でM6.5の地震がありました。最大震度は5弱です。推定震度は5弱です。";
        assertEquals(List.of(text), texts());
        assertEquals(sound(R.raw.notification_l10s), sounds.get(0).getDataSource());
        assertEquals(1, sounds.size());
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationDialog.class.getName(), dialog.getComponent().getClassName());
        assertEquals(text, dialog.getStringExtra("message"));
        // The quake is kept by its eqid with its area name, and the profile remembers its estimate
        // as the last alert.
        assertEquals("東京湾", L10SApplication.getInstance().findNotifiedL10s(eqid).getAreaName());
        assertEquals("5-", prof.getPreviousNotifiedL10SInfo().getEstimateScale());
    }

    @Test
    public void earthquakePushBringsAMainScreenInTheBackgroundToTheFront() {
        // With the main screen alive in the background, the push brings MainActivity forward with
        // content "0", and no dialog is started after it.
        DataManager.getInstance().setMainActivityAlive(true);
        push(quake("ND" + jst(0), jst(0), "6.5", "5-"));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("0", main.getStringExtra("content"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void earthquakePushTimesTheQuakeFromItsDate() throws Exception {
        // One minute ago in Japan time, so the stored quake time should be about now minus 60 000
        // ms, within 5 s.
        String date = jst(-1);
        push(quake("ND" + date, date, "6.5", "5-"));
        // Japan time, whatever the phone's zone
        assertEquals(System.currentTimeMillis() - 60_000, DataManager.getInstance().getQuakeTime(), 5_000);
    }

    @Test
    public void popupFollowsTheThresholdsTheTimeWindowAndTheLastAlert() {
        // defaults: M6.0, maximum 5弱, at home 3; epicentre 37.0N 140.8E M5.5 gives 1.31 (1) at home
        push(far("ND20000101000001", jst(0), "5.5", "04"));
        // Below all three defaults, so no alert sounds.
        assertEquals(0, sounds.size());
        // Lowering the home threshold to "1" lets the same far quake alert: one sound.
        prof.setPointScale("1");
        push(far("ND20000101000002", jst(0), "5.5", "04"));
        assertEquals(1, sounds.size());
        // Setting "10" puts the home threshold out of reach, so the next two pushes alert through
        // magnitude (M6.0) and then maximum ("5-") alone: three sounds.
        prof.setPointScale("10");
        push(far("ND20000101000003", jst(0), "6.0", "01"));
        push(far("ND20000101000004", jst(0), "5.9", "5-"));
        assertEquals(3, sounds.size());
        // Strong, but 61 minutes old, so it falls outside the time window and stays silent.
        push(far("ND20000101000005", jst(-61), "7.5", "6+"));
        assertEquals(3, sounds.size());

        // With all three thresholds raised, even M9.0 with scale "07" stays silent.
        prof.setMagnitude("8");
        prof.setMaxScale("10");
        push(far("ND20000101000006", jst(0), "9.0", "07"));
        assertEquals(3, sounds.size());

        // the same quake again alerts only when the intensity at home changes (M5.6 there: 1.41, here: 3.52)
        prof.setMagnitude("0");
        // Eqid 07 alerts once (four sounds); the second push of it, at the same far epicentre,
        // does not.
        push(far("ND20000101000007", jst(0), "5.5", "04"));
        push(far("ND20000101000007", jst(0), "5.6", "04"));
        assertEquals(4, sounds.size());
        // The near epicentre changes the home estimate, so the same eqid alerts again and "04"
        // becomes the last estimate.
        push(quake("ND20000101000007", jst(0), "5.6", "04"));
        assertEquals(5, sounds.size());
        assertEquals("04", prof.getPreviousNotifiedL10SInfo().getEstimateScale());
    }

    @Test
    public void cancelPushCancelsOnlyANotifiedQuakeAndTrainingStaysOutOfTheHistory() {
        String now = jst(0);
        // A cancel for a quake that was never notified posts nothing and plays nothing.
        push(cancel("ND" + now, now));
        assertEquals(0, count());
        assertEquals(0, sounds.size());

        push(quake("ND" + now, now, "6.5", "5-"));
        // Cleared so that only the cancel's own sound is counted.
        sounds.clear();
        push(cancel("ND" + now, now));
        // The count stays at 1 and only the cancel text remains, so the cancel notice replaces the
        // quake's notification and plays up_to_cancel.
        assertEquals(1, count());
        assertEquals(List.of("先ほどの東京湾の緊急地震速報は、取り消されました。"), texts());
        assertEquals(sound(R.raw.up_to_cancel), sounds.get(0).getDataSource());
        assertEquals(1, sounds.size());

        Map<String, String> training = quake("ND20000101000008", now, "6.5", "5-");
        // A training push is notified with the training marker in front, but is not kept among the
        // notified quakes.
        training.put("training", "1");
        push(training);
        assertEquals(2, count());
        assertTrue(texts().stream().anyMatch(t -> t.startsWith("【訓練】緊急地震速報 ")));
        assertNull(L10SApplication.getInstance().findNotifiedL10s("ND20000101000008"));
    }

    @Test
    public void otherPushIsNotifiedOnceAndPopSetsItApart() {
        Map<String, String> news = new HashMap<>();
        news.put("content", "5");
        news.put("message", "津波注意報が解除されました。");
        news.put("pop", "false");
        // The same news pushed twice under new message ids leaves one notification, and with pop
        // "false" no screen opens.
        push(news);
        push(news);
        assertEquals(List.of("津波注意報が解除されました。"), texts());
        assertNull(shadowOf(app).getNextStartedActivity());

        // With pop "true", a second notification is posted and an activity is started.
        news.put("pop", "true");
        push(news);
        assertEquals(2, count());
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tokenRepliesThatAreNoJsonObjectAreTriedThreeTimesWithoutACrash() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // A loopback server on the port from the server.port property (18431 if unset) answers
        // every request with 200 and an HTML body that is not JSON.
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.getInteger("server.port", 18431)), 0);
        page.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] body = "<html>Service Unavailable</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try {
            // The upload begun by onNewToken must try three times without throwing, and a direct
            // upload must try three more times and report failure.
            service.onNewToken("token-1");
            assertEquals(3, asked.get());
            assertFalse(new AsyncSendRegId(app).doInBackground(app.getString(R.string.url_send_regid_alluser)));
            assertEquals(6, asked.get());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            page.stop(0);
        }
    }

    private void push(Map<String, String> data) {
        // The message id comes from the pushes counter, so no two pushes share one.
        service.onMessageReceived(new RemoteMessage.Builder("l10s@fcm.googleapis.com")
                .setMessageId(String.valueOf(++pushes)).setData(data).build());
    }

    /**
     * A quake push (content "0") with its epicentre at 35.5N 139.7E and 10 km deep, close to home.
     */
    private static Map<String, String> quake(String eqid, String date, String mag, String scale) {
        Map<String, String> data = new HashMap<>();
        data.put("content", "0");
        data.put("sound", "0");
        data.put("eqid", eqid);
        data.put("date", date);
        data.put("lat", "35.5");
        data.put("lon", "139.7");
        data.put("depth", "10");
        data.put("mag", mag);
        data.put("scale", scale);
        data.put("areaname", "東京湾");
        return data;
    }

    /**
     * The same quake moved to 37.0N 140.8E, far enough to lower the estimate at home.
     */
    private static Map<String, String> far(String eqid, String date, String mag, String scale) {
        Map<String, String> data = quake(eqid, date, mag, scale);
        data.put("lat", "37.0");
        data.put("lon", "140.8");
        return data;
    }

    /**
     * A quake map with cancel "1", so it carries the same eqid and date as the quake it cancels.
     */
    private static Map<String, String> cancel(String eqid, String date) {
        Map<String, String> data = quake(eqid, date, "6.5", "5-");
        data.put("cancel", "1");
        return data;
    }

    /**
     * Time in Japan shifted by the given minutes, as yyyyMMddHHmmss; for example jst(-61) is 3 660
     * 000 ms earlier, and the long literal keeps the product in long arithmetic.
     */
    private static String jst(int minutes) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return format.format(System.currentTimeMillis() + minutes * 60_000L);
    }

    private DataSource sound(int raw) {
        // A player's data source is compared by equality with this android.resource URI built from
        // the resource id.
        return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw);
    }

    private int count() {
        // Counts the notifications currently posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            // String.valueOf turns a missing text into "null" instead of throwing.
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }
}
