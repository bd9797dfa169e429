/*
 * The auto-location toggle on MainActivity's settings channel is tested here. turnOn() opens the
 * main screen, switches to channel 6, slides the toggle on, accepts the explanation dialog and
 * returns the background-location request. answer() grants or denies that request by calling
 * onRequestPermissionsResult directly. The tests then check UtilProf's auto GPS flag, whether
 * LocationUpdateWorker is scheduled, the visibility of the preferences button, and the dialog
 * shown when location is off. A simulated fix must be stored as the home latitude and longitude.
 */
package com.renvanix.l10s.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import com.renvanix.l10s.Gate;
import com.renvanix.l10s.R;
import com.renvanix.l10s.activity.MainActivity;
import com.renvanix.l10s.common.UtilProf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AutoLocationTest extends Gate {

    private static final String BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;

    private MainActivity main;
    private UtilProf prof;

    /** Turns the toggle on in the settings channel and agrees to the explanation; the system then asks. */
    private ShadowActivity.PermissionsRequest turnOn() throws Exception {
        main = Gate.main(null).get();
        prof = new UtilProf(main);
        Gate.channel(main, 6);
        Gate.slide(main.findViewById(R.id.toggle_auto_location), true);
        AlertDialog explanation = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.runtime_permission_request_background_location),
                shadowOf(explanation).getMessage().toString());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Gate.pass(100);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // answer() passes this request code back, so it must be the one the activity checks in its
        // result callback.
        assertEquals(10000, request.requestCode);
        assertEquals(BACKGROUND, request.requestedPermissions[0]);
        return request;
    }

    private void answer(ShadowActivity.PermissionsRequest request, boolean granted) {
        if (granted) {
            // The permission is granted on the shadow before the callback, because the callback
            // alone does not change what the platform reports to a later permission check.
            shadowOf(main.getApplication()).grantPermissions(BACKGROUND);
        }
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        Gate.pass(200);
    }

    @Test
    public void turningItOnSchedulesTheWorkAndTurningItOffStopsIt() throws Exception {
        open();
        answer(turnOn(), true);
        assertTrue(prof.getAutoGPS());
        assertTrue(LocationUpdateWorker.isWorking(main));
        assertEquals(View.GONE, main.findViewById(R.id.btn_prefs).getVisibility());

        // Turning the toggle off must overwrite this latitude, so afterwards it reads "35.69", not
        // "35.0".
        prof.setLat("35.0");
        Gate.slide(main.findViewById(R.id.toggle_auto_location), false);
        assertFalse(prof.getAutoGPS());
        assertFalse(LocationUpdateWorker.isWorking(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_prefs).getVisibility());
        assertEquals("35.69", prof.getLat());
    }

    @Test
    public void withLocationOffTheDialogTurnsItOffAndOpensTheLocationSettings() throws Exception {
        open();
        // Location is disabled but the permission is still granted, so the dialog can only come
        // from the location setting.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(false);
        answer(turnOn(), true);
        AlertDialog off = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialog_msg_location_settings_are_not_enabled), shadowOf(off).getMessage().toString());
        off.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Gate.pass(200);
        assertFalse(prof.getAutoGPS());
        assertFalse(LocationUpdateWorker.isWorking(main));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void aDeniedPermissionLeavesItOff() throws Exception {
        open();
        answer(turnOn(), false);
        assertFalse(prof.getAutoGPS());
        assertFalse(LocationUpdateWorker.isWorking(main));
    }

    @Test
    public void aFixFromTheLocationServiceBecomesTheHome() throws Exception {
        open();
        answer(turnOn(), true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(34.25);
        fix.setLongitude(133.5);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = main.getSystemService(LocationManager.class);
        LocationUpdateWorker.start(main);
        // The fix is sent again on every poll, so a listener the worker registers after the first
        // attempt still receives it.
        waitFor(() -> {
            shadowOf(locations).simulateLocation(fix);
            return prof.getLat().equals("34.25");
        });
        assertEquals("133.5", prof.getLon());
    }
}
