package com.renvanix.l10s;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.billingclient.api.Store;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.server.Server;
import com.renvanix.l10s.start.Phone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Tests of the app with the stand-in server: a new server per test, the phone set up, permissions granted. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithServer {

    protected Application app;
    protected Server server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Phone.setUp(app);
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        server = Server.start();
    }

    /** Lets the app's queued server calls finish while the server is up, so none is left retrying into the next test. */
    @After
    public void stopServer() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(60, TimeUnit.SECONDS);
        server.stop();
        Store.reset();
    }

    /** An account bought on another phone (an auto account and its receipt), then given this mail address. */
    protected Server.Account paid(String mail, long purchaseTime) throws Exception {
        JSONObject auto = new JSONObject(server.reply("api_auto_publish_account.cgi", Map.of()));
        String login = auto.getString("login");
        String akey = new JSONObject(server.reply("api_send_receipt.cgi", Map.of("login", login,
                "password", auto.getString("password"), "productId", "qt_monthly", "purchaseToken", "token-" + login,
                "purchaseTime", String.valueOf(purchaseTime), "purchaseState", "0"))).getString("akey");
        server.reply("api_chg_mail.cgi", Map.of("akey", akey, "login", login, "newlogin", mail));
        return server.account(mail);
    }

    /** The app as it stands after a login with that account. */
    protected UtilProf signIn(Server.Account account) {
        UtilProf prof = new UtilProf(app);
        prof.setAgreeToPrivacyPolicy(true);
        prof.setAkey(account.akey);
        prof.setValidTm(String.valueOf(account.validTm));
        prof.setMailAddress(account.login);
        prof.setPassword(account.password);
        return prof;
    }

    /** Runs the main looper (its clock too) until the condition holds; the app's requests run on their own threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits for the activity to start another one and returns that one's intent. */
    public static Intent started(Activity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    /** Hands a finished activity's result back to the activity that started it with the request intent. */
    public static void handBack(Activity child, Activity parent, Intent request) {
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
