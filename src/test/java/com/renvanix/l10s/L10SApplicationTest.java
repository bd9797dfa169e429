/*
 * Checks two start-up effects of the application: the toast shown when Play Services are missing,
 * and the default uncaught-exception handler that actionOnCreate installs. The second test
 * installs a recording handler first and restores the saved one afterwards.
 */
package com.renvanix.l10s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class L10SApplicationTest {

    /**
     * Captured before a test replaces it, so restoreHandler can put it back for the next test.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void startTriesTheSecurityProviderAndTellsWhenPlayServicesAreMissing() {
        L10SApplication app = (L10SApplication) RuntimeEnvironment.getApplication();
        // The runner creates the application before the test starts, so its start-up has already
        // run and shown the toast.
        assertEquals(app.getString(R.string.please_update_google_play_services), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uncaughtExceptionsAreRecordedThenHandedOn() {
        Throwable[] handedOn = new Throwable[1];
        // Set before actionOnCreate, so the handler the app installs passes exceptions on to this
        // one; the crash must reach it and be logged under the FirebaseCrashlytics tag.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        ((L10SApplication) RuntimeEnvironment.getApplication()).actionOnCreate();

        RuntimeException crash = new RuntimeException("crash");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handedOn[0]);
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().anyMatch(log -> log.throwable == crash));
    }
}
