/*
 * Checks SplashActivity's first start on a fresh install. Phone.setUp prepares the application,
 * and the privacy dialog is the first one shown. Accepting it stores the agreement in UtilProf and
 * brings up a second dialog. Accepting that one requests permissions with request code 1000, and
 * the request includes fine location. The main looper is idled after each click, so the next
 * dialog or the permission request exists before it is read.
 */
package com.renvanix.l10s.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void freshInstallAsksForPrivacyAgreementThenForPermissions() throws Exception {
        Phone.setUp(RuntimeEnvironment.getApplication());
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog privacy = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(privacy.isShowing());

        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The agreement is read back through a new UtilProf, so it must already be stored, not
        // just held in the activity.
        assertTrue(new UtilProf(activity).isAgreeToPrivacyPolicy());

        // The latest alert dialog is now the one shown after agreement, and its positive button
        // leads to the permission request.
        AlertDialog explanation = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
