/*
 * Runs the plan screen (ActivityConcept) and the billing pop-up (ActivityBillingPop) with no
 * account, and checks that tapping a plan unlocks nothing. noAccount opens the app and blanks
 * akey, mail address, password and valid time through UtilProf. prices reads each screen's private
 * item_price_list by reflection to check the listed prices. assertStillLocked checks the result of
 * a purchase attempt: the loading view is gone, the screen stays open, and the account is still
 * empty and invalid.
 */
package com.renvanix.l10s.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renvanix.l10s.Gate;
import com.renvanix.l10s.R;
import com.renvanix.l10s.common.UtilProf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

/** The plan screen and the purchase screen of an expired login, with the store answering unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest extends Gate {

    /**
     * Set by noAccount and read by assertStillLocked, so noAccount must run first in every test.
     */
    private UtilProf prof;

    private void noAccount() throws Exception {
        app = open();
        prof = new UtilProf(app);
        prof.setAkey("");
        prof.setMailAddress("");
        prof.setPassword("");
        prof.setValidTm("");
    }

    /**
     * getDeclaredField looks only at the screen's own class, not its superclasses. The field must
     * therefore be declared on ActivityConcept or ActivityBillingPop itself, or this throws
     * NoSuchFieldException.
     */
    private static Map<?, ?> prices(Activity screen) throws Exception {
        Field field = screen.getClass().getDeclaredField("item_price_list");
        field.setAccessible(true);
        return (Map<?, ?>) field.get(screen);
    }

    private void assertStillLocked(Activity screen) {
        assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
        assertFalse(screen.isFinishing());
        assertEquals("", prof.getAkey());
        assertFalse(prof.isValidAccount());
    }

    @Test
    public void planScreenListsThePricesAndAnUnpaidPurchaseLeavesTheAccountLocked() throws Exception {
        noAccount();
        ActivityConcept plans = Robolectric.buildActivity(ActivityConcept.class,
                new Intent(app, ActivityConcept.class).putExtra("islogin", false)).setup().get();
        // The prices are read only after Gate.pass. They are expected as formatted strings, for
        // example ¥300 for qt_monthly and ¥3,000 for qt_year.
        Gate.pass(100);
        assertEquals("¥300", prices(plans).get("qt_monthly"));
        assertEquals("¥3,000", prices(plans).get("qt_year"));

        plans.findViewById(R.id.type_monthly_button).performClick();
        Gate.pass(100);
        assertStillLocked(plans);
    }

    @Test
    public void aLoginToBeFixedFirstStartsNoPurchase() throws Exception {
        noAccount();
        // With login reason "950" stored, tapping the annual plan shows only the toast asserted
        // below and leaves the loading view hidden.
        prof.setLoginReason("950");
        ActivityConcept plans = Robolectric.buildActivity(ActivityConcept.class).setup().get();
        plans.findViewById(R.id.type_annual_button).performClick();
        assertEquals("有効なログインIDでログインしてください", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, plans.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void expiredLoginPurchaseScreenExplainsListsThePricesAndStaysLocked() throws Exception {
        noAccount();
        Intent intent = new Intent(app, ActivityBillingPop.class)
                .putExtra("status", "920").putExtra("mailaddress", MAIL).putExtra("password", "secret");
        ActivityBillingPop pop = Robolectric.buildActivity(ActivityBillingPop.class, intent).setup().get();
        Gate.pass(100);
        assertEquals(app.getString(R.string.billing_msg2), ((TextView) pop.findViewById(R.id.explain)).getText().toString());
        assertEquals("¥3,000", prices(pop).get("qt_year"));

        pop.findViewById(R.id.billing_type_annual_button).performClick();
        Gate.pass(100);
        assertStillLocked(pop);

        // The cancel button only has to finish the pop-up; the account checks have already passed.
        pop.findViewById(R.id.cancel).performClick();
        assertTrue(pop.isFinishing());
    }
}
