/*
 * Tests the intro screen on top of Gate: how the splash reaches it, its five-page pager with the
 * indicator following, the create-account and login buttons, the back key, and the
 * suspended-subscription resume. noAccount clears the stored key, mail, password and valid time
 * before each test, so the intro runs with no account. openIntro gives the screen focus and passes
 * a second with Gate.pass before the test reads it.
 */
package com.renvanix.l10s.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.renvanix.l10s.Gate;
import com.renvanix.l10s.R;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.layoutparts.PageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ActivityIntroTest extends Gate {

    /**
     * Kept so that focus and lifecycle events can be sent again after the intro has opened.
     */
    private ActivityController<ActivityIntro> controller;
    private ActivityIntro intro;

    /** A phone with the app agreed to and its permissions given, but no account: the start screen opens the intro. */
    private void openIntroFromTheStart() throws Exception {
        // The splash may start its next screen later, so the test polls until it has started
        // something and then checks that it is the intro.
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityIntro.class.getName(), started.getComponent().getClassName());
        openIntro(started);
    }

    private void openIntro(Intent intent) {
        controller = Robolectric.buildActivity(ActivityIntro.class, intent).setup();
        controller.windowFocusChanged(true);
        // Time is passed after focus, so the test sees the screen after the work that focus sets
        // off.
        Gate.pass(1000);
        intro = controller.get();
    }

    private void noAccount() throws Exception {
        // open() supplies the application, and all four account fields are set to empty strings.
        app = open();
        UtilProf prof = new UtilProf(app);
        prof.setAkey("");
        prof.setMailAddress("");
        prof.setPassword("");
        prof.setValidTm("");
    }

    /**
     * The indicator's page is read from its private currentPage field by reflection.
     */
    private static int page(PageIndicator indicator) throws Exception {
        Field current = PageIndicator.class.getDeclaredField("currentPage");
        current.setAccessible(true);
        return current.getInt(indicator);
    }

    @Test
    public void fivePagesWithTheIndicatorFollowing() throws Exception {
        noAccount();
        openIntroFromTheStart();
        ViewPager pager = intro.findViewById(R.id.viewpager);
        PageIndicator indicator = intro.findViewById(R.id.indicator);
        // The pager has 5 pages, and the first page's label and image must match the first intro
        // string and drawable.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(intro.getString(R.string.intro_page_01),
                ((TextView) pager.getChildAt(0).findViewById(R.id.label)).getText().toString());
        assertEquals(R.drawable.qt_intro_01,
                shadowOf(((ImageView) pager.getChildAt(0).findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
        assertEquals(0, page(indicator));

        // Each page is reached by a smooth scroll; 50 steps of 20 ms give the scroll one second to
        // settle before the indicator is read.
        for (int i = 1; i < 5; i++) {
            pager.setCurrentItem(i, true);
            // the frames the screen draws move the pages on (Robolectric draws none)
            for (int frame = 0; frame < 50; frame++) {
                Gate.pass(20);
                pager.computeScroll();
            }
            assertEquals(i, page(indicator));
        }
    }

    @Test
    public void createAccountOpensThePlansAndAnAccountMadeThereEndsTheIntro() throws Exception {
        noAccount();
        openIntro(new Intent(app, ActivityIntro.class));
        intro.findViewById(R.id.button_create_account).performClick();
        ShadowActivity.IntentForResult plans = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(ActivityConcept.class.getName(), plans.intent.getComponent().getClassName());

        // A result with valid_tm 0 leaves the intro open; the second result, with 2000000000,
        // finishes it with RESULT_OK and is stored, and the valid time is kept as a string.
        shadowOf(intro).receiveResult(plans.intent, Activity.RESULT_OK,
                new Intent().putExtra("akey", "NEW").putExtra("valid_tm", 0));
        assertFalse(intro.isFinishing());
        shadowOf(intro).receiveResult(plans.intent, Activity.RESULT_OK,
                new Intent().putExtra("akey", "NEW").putExtra("valid_tm", 2000000000));
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertEquals("NEW", new UtilProf(app).getAkey());
        assertEquals("2000000000", new UtilProf(app).getValidTm());
    }

    @Test
    public void loginOpensTheLoginScreenAndBackLeaves() throws Exception {
        noAccount();
        openIntro(new Intent(app, ActivityIntro.class));
        intro.findViewById(R.id.button_login).performClick();
        ShadowActivity.IntentForResult login = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(ActivityLogin.class.getName(), login.intent.getComponent().getClassName());
        // The login screen is opened for a result with the islogin extra set to true.
        assertTrue(login.intent.getBooleanExtra("islogin", false));

        // Focus is given again after the login screen has started, then a back key-up finishes the
        // intro with RESULT_CANCELED.
        controller.windowFocusChanged(true);
        intro.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(intro).getResultCode());
    }

    @Test
    public void aSuspendedSubscriptionIsResumedInTheStore() throws Exception {
        noAccount();
        UtilProf prof = new UtilProf(app);
        prof.setSuspend(true);
        // With the suspend flag and a product id stored, the create-account button shows the
        // resume text and opens a store URL built from the product id and the package name.
        prof.setProductId("qt_monthly");
        openIntro(new Intent(app, ActivityIntro.class));
        TextView resume = intro.findViewById(R.id.button_create_account);
        assertEquals(intro.getString(R.string.resume_from_suspend), resume.getText().toString());
        resume.performClick();
        Intent store = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(intro.getString(R.string.url_resume_subscription, "qt_monthly", app.getPackageName()), store.getDataString());

        // Pausing and resuming stands for coming back from the store, after which the intro
        // finishes with RESULT_OK.
        controller.pause().resume();
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
    }
}
