/*
 * Starts SplashActivity against the WithServer test server and checks which activity it starts
 * next, along with what UtilProf holds afterwards. An expired local valid time is renewed from the
 * server when the akey is known, and stays "0" when it is not. A store purchase with no local
 * account creates an account, and the same account is found again after the preferences are wiped.
 * The push token is sent at start-up and sent again when a new one arrives. next builds a fresh
 * SplashActivity on every call, so a test can change the stored profile and call it again.
 */
package com.renvanix.l10s.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.Store;
import com.renvanix.l10s.FCMService;
import com.renvanix.l10s.WithServer;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.server.Server;

import org.junit.Test;
import org.robolectric.Robolectric;

/** What the launcher's start does with the server: the account check, the restore, the push token. */
public class StartUpTest extends WithServer {

    /**
     * Returns the class name of the activity the splash screen ends up starting, as reported by
     * started from WithServer.
     */
    private String next() throws InterruptedException {
        return started(Robolectric.buildActivity(SplashActivity.class).setup().get()).getComponent().getClassName();
    }

    @Test
    public void anExpiredLocalTimeIsRenewedByTheServerOrLeadsToIntro() throws Exception {
        Server.Account account = paid("taro@example.com", System.currentTimeMillis());
        UtilProf prof = signIn(account);
        // A valid time of "0" lies in the past, so start-up has to ask the server, which sends
        // back the account's akey and valid time.
        prof.setValidTm("0");
        assertEquals(MainActivity.class.getName(), next());
        assertEquals(account.akey, prof.getAkey());
        assertEquals(String.valueOf(account.validTm), prof.getValidTm());

        // An akey the server does not know leads to ActivityIntro, and the local valid time is
        // left at "0".
        prof.setAkey("no-such-akey");
        prof.setValidTm("0");
        assertEquals(ActivityIntro.class.getName(), next());
        assertEquals("0", prof.getValidTm());
    }

    @Test
    public void restoreFindsNoPurchaseOrTheAccountOfOne() throws Exception {
        UtilProf prof = new UtilProf(app);
        prof.setAgreeToPrivacyPolicy(true);
        assertEquals(ActivityIntro.class.getName(), next());

        long now = System.currentTimeMillis();
        Store.own(Store.purchase("qt_year", "gpa-year", now));
        assertEquals(MainActivity.class.getName(), next());
        Server.Account account = server.account(prof.getMailAddress());
        assertEquals(account.akey, prof.getAkey());
        // validTm is in seconds, hence now / 1000. The year plan must reach more than 360 days
        // ahead, which is 360 × 86400 = 31,104,000 seconds past now.
        assertTrue(account.validTm > now / 1000 + 360 * 86400L);

        // the same purchase on the phone set up anew finds the same account
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().clear().commit();
        // Clearing the preferences also removed the privacy agreement, so it is set again before
        // start-up can go past the agreement.
        prof.setAgreeToPrivacyPolicy(true);
        assertEquals(MainActivity.class.getName(), next());
        assertEquals(account.login, prof.getMailAddress());
        assertEquals(account.password, prof.getPassword());
        assertEquals(account.akey, prof.getAkey());
    }

    @Test
    public void thePushTokenIsSentAtStartUpAndWhenANewOneComes() throws Exception {
        Server.Account account = paid("taro@example.com", System.currentTimeMillis());
        UtilProf prof = signIn(account);
        assertEquals(MainActivity.class.getName(), next());
        // The token is sent without blocking start-up, so waitFor polls until the stored id equals
        // the regid the server holds for the account.
        waitFor(() -> prof.getGcmRegId() != null && prof.getGcmRegId().equals(account.regid));

        Robolectric.setupService(FCMService.class).onNewToken("new-token");
        assertEquals("new-token", prof.getGcmRegId());
        // The server maps new-token to the same account list that UtilProf reports.
        assertEquals(prof.getAccountlist(app), server.regids.get("new-token"));
    }
}
