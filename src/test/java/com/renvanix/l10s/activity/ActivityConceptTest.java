/*
 * Tests the plan screen reached from the intro's create-account button: a monthly purchase that
 * yields an auto account, the id request that rejects replies which are not JSON objects, and the
 * usage events the server counts.
 */
package com.renvanix.l10s.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.billingclient.api.Store;
import com.renvanix.l10s.R;
import com.renvanix.l10s.WithServer;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.server.Server;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/** The plan screen as the intro's create-account button opens it. */
public class ActivityConceptTest extends WithServer {

    @Test
    public void theMonthlyPlanBoughtMakesAnAutoAccountValidForAMonth() throws Exception {
        Store.sell("gpa-monthly");
        ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class).setup().get();
        intro.findViewById(R.id.button_create_account).performClick();
        Intent toConcept = started(intro);
        ActivityConcept concept = Robolectric.buildActivity(ActivityConcept.class, toConcept).setup().get();

        // validTm is compared in seconds, so the current time is divided by 1000 as well; the
        // window of 28×86400 = 2,419,200 up to 31×86400 + 60 = 2,678,460 seconds covers any month
        // length plus a minute for the test to run.
        long now = System.currentTimeMillis() / 1000;
        concept.findViewById(R.id.type_monthly_button).performClick();
        waitFor(concept::isFinishing);
        UtilProf prof = new UtilProf(app);
        Server.Account account = server.account(prof.getMailAddress());
        // The auto account's login is no mail address, yet the device's mail address field still
        // finds it on the server.
        assertFalse(account.login.contains("@"));
        assertEquals(account.password, prof.getPassword());
        assertEquals(account.akey, prof.getAkey());
        assertTrue(account.validTm >= now + 28 * 86400L && account.validTm <= now + 31 * 86400L + 60);

        handBack(concept, intro, toConcept);
        assertTrue(intro.isFinishing());
        // The valid time is checked only after the plan screen's result has reached the intro.
        assertEquals(String.valueOf(account.validTm), prof.getValidTm());
    }

    @Test
    public void anIdReplyThatIsNoJsonObjectFails() throws Exception {
        // The reply is served from a file URI and doInBackground is called directly on the test
        // thread; "[]" and "\"busy\"" are both valid JSON but not objects, and each must give
        // false.
        File reply = File.createTempFile("reply", ".json");
        reply.deleteOnExit();
        for (String body : new String[] {"[]", "\"busy\""}) {
            Files.writeString(reply.toPath(), body);
            assertFalse(new AsyncGetId(app).doInBackground(reply.toURI().toString()));
        }
    }

    @Test
    public void usageIsCountedOnTheIntroAndPlanScreens() throws Exception {
        ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class).setup().get();
        intro.findViewById(R.id.button_create_account).performClick();
        ActivityConcept concept = Robolectric.buildActivity(ActivityConcept.class, started(intro)).setup().get();
        concept.findViewById(R.id.button_kiyaku).performClick();
        concept.findViewById(R.id.type_annual_button).performClick();
        // Waits for four distinct event types, then requires each of them to have been counted
        // exactly once.
        waitFor(() -> server.counts.size() == 4);
        for (String type : new String[] {"intro", "initbtn", "kiyaku", "regist_y"}) {
            assertEquals(type, 1, (int) server.counts.get(type));
        }
    }
}
