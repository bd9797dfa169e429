/*
 * Tests the login screen: a paid account signs in through the splash, intro and login chain, and
 * the splash then starts the main screen. Wrong input is refused with toasts, and an unpaid
 * account is sent to the purchase screen.
 */
package com.renvanix.l10s.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.renvanix.l10s.R;
import com.renvanix.l10s.WithServer;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.server.Server;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class ActivityLoginTest extends WithServer {

    @Test
    public void loginWithPaidAccountStoresItAndReachesMainScreen() throws Exception {
        Server.Account account = paid("taro@example.com", System.currentTimeMillis());
        // With the privacy policy agreed, the test expects the splash's next screen to be the
        // intro.
        new UtilProf(app).setAgreeToPrivacyPolicy(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent toIntro = started(splash);
        ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class, toIntro).setup().get();
        intro.findViewById(R.id.button_login).performClick();
        Intent toLogin = started(intro);
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, toLogin).setup().get();

        type(login, "taro@example.com", account.password);
        // The login finishes after the server's reply, so the test waits for it before reading the
        // stored key and valid time.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        UtilProf prof = new UtilProf(app);
        assertEquals(account.akey, prof.getAkey());
        assertEquals(String.valueOf(account.validTm), prof.getValidTm());

        // Results are handed back in order, login to intro and then intro to splash, and only
        // after that does the splash start MainActivity.
        handBack(login, intro, toLogin);
        handBack(intro, splash, toIntro);
        assertEquals(MainActivity.class.getName(), started(splash).getComponent().getClassName());
    }

    @Test
    public void eachRefusalIsShownAndAnUnpaidAccountIsOfferedThePurchase() throws Exception {
        Server.Account account = paid("taro@example.com", System.currentTimeMillis());
        // An unpaid account comes straight from the test server's reply to the auto-publish
        // request with no parameters, and its login and password are read from that JSON.
        JSONObject unpaid = new JSONObject(server.reply("api_auto_publish_account.cgi", Map.of()));
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class,
                new Intent(app, ActivityLogin.class).putExtra("islogin", true)).setup().get();

        type(login, "taro@example.com", "wrong");
        // A wrong password comes first, then an address with no account; the second message is
        // matched with startsWith because it goes on past that text.
        waitFor(() -> "パスワードが間違っています。".equals(ShadowToast.getTextOfLatestToast()));
        type(login, "hanako@example.com", account.password);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("メールアドレスが登録されていません。"));

        type(login, unpaid.getString("login"), unpaid.getString("password"));
        Intent purchase = started(login);
        assertEquals(ActivityBillingPop.class.getName(), purchase.getComponent().getClassName());
        // The purchase screen gets status "920" and a password extra from the login.
        assertEquals("920", purchase.getStringExtra("status"));
        assertNotNull(purchase.getStringExtra("password"));
    }

    /**
     * Sets both fields and clicks next on each call, so every call makes a new login attempt.
     */
    private static void type(ActivityLogin login, String mail, String password) {
        ((EditText) login.findViewById(R.id.edit_mail)).setText(mail);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.button_next).performClick();
    }
}
