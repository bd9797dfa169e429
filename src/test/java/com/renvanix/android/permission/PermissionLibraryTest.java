/*
 * Checks the permission helpers under Robolectric: an activity subclass asks for location
 * permissions, a service subclass is answered at once, and PermissionState is built directly from
 * request data. Asking and Watching only record the states handed to their callbacks, so each test
 * drives a request, changes the shadow's grants or rationale flags, and then asserts on the
 * recorded state. Each test starts from a fresh application prepared by the shared phone setup.
 */
package com.renvanix.android.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.IBinder;

import com.renvanix.l10s.start.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PermissionLibraryTest {

    /**
     * The pair asked for together in most tests; the group tests expect both to resolve to one
     * group here.
     */
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    /**
     * Records both callbacks; onRequestPermissions still calls super, so the system request is
     * made and the shadow can report its request code.
     */
    public static class Asking extends PermissiveActivity {
        PermissionState asked;
        PermissionState answered;

        @Override
        public void onRequestPermissions(PermissionState state) {
            asked = state;
            super.onRequestPermissions(state);
        }

        @Override
        public void onRequestPermissionsResult(PermissionState state) {
            // Not passing to super keeps the recorded reply as the only effect of an answer.
            answered = state;
        }
    }

    /**
     * A service has no screen to ask from, so these tests expect its answer to arrive during
     * requestPermissions itself.
     */
    public static class Watching extends PermissiveService {
        PermissionState answered;

        @Override
        public void onRequestPermissionsResult(PermissionState state) {
            answered = state;
        }

        @Override
        public IBinder onBind(Intent intent) {
            // The tests only create the service and never bind it.
            return null;
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Phone.setUp(app);
    }

    @Test
    public void deniedPermissionsAreExplainedAskedForAndAnswered() {
        // setup() takes the activity through create, start and resume, so it can issue a request.
        Asking activity = Robolectric.buildActivity(Asking.class).setup().get();
        // With nothing granted, both permissions are denied: the asked state carries code 7, no
        // rationale has been shown yet, one could be shown, and no answer exists until the system
        // replies.
        activity.requestPermissions(7, FINE, COARSE);
        assertEquals(7, activity.asked.getRequestCode());
        assertEquals(activity.asked.getAllPermissions(), activity.asked.getDeniedPermissions());
        assertFalse(activity.asked.isRationaleShown());
        assertTrue(activity.asked.isRationaleShowable());
        assertNull(activity.answered);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);

        // The result codes passed below say both were denied, yet FINE is now granted in the
        // shadow and is reported as granted, so the answered state rechecks the actual grants
        // instead of trusting the result array.
        shadowOf(app).grantPermissions(FINE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(COARSE, true);
        activity.onRequestPermissionsResult(7, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        PermissionState answer = activity.answered;
        assertTrue(answer.isRationaleShown());
        assertTrue(answer.checkPermission(FINE));
        assertFalse(answer.checkPermission());
        assertEquals(Collections.singleton(COARSE), answer.getDeniedPermissions());
        assertTrue(answer.isRationaleShowable());

        // new int[2] holds two zeros, which is PERMISSION_GRANTED, yet COARSE is still not granted
        // in the shadow; with its rationale flag cleared, the state must no longer offer a
        // rationale.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(COARSE, false);
        activity.onRequestPermissionsResult(7, request.requestedPermissions, new int[2]);
        assertFalse(activity.answered.isRationaleShowable());
    }

    @Test
    public void grantedPermissionsAreAnsweredAtOnce() {
        // Granting both before the request must skip onRequestPermissions and the system dialog,
        // and answer at once with everything granted.
        shadowOf(app).grantPermissions(FINE, COARSE);
        Asking activity = Robolectric.buildActivity(Asking.class).setup().get();
        activity.requestPermissions(8, FINE, COARSE);
        assertNull(activity.asked);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(activity.answered.checkPermission());
    }

    @Test
    public void aServiceIsAnsweredWithTheStateAsItIs() {
        Watching service = Robolectric.buildService(Watching.class).create().get();
        // FINE is still denied, so the immediate answer reports it as not granted and offers no
        // rationale.
        service.requestPermissions(9, FINE);
        assertFalse(service.answered.checkPermission());
        assertFalse(service.answered.isRationaleShowable());

        // A second request with the same code must reflect the grant made in between.
        shadowOf(app).grantPermissions(FINE);
        service.requestPermissions(9, FINE);
        assertTrue(service.answered.checkPermission(FINE));
    }

    @Test
    public void theStateSkipsUnknownNamesAndTellsSetsApart() {
        shadowOf(app).grantPermissions(FINE);
        // The unknown name is dropped: matches compares the exact set (FINE with COARSE passes,
        // FINE alone fails), contains with no names is false, and only COARSE counts as denied
        // because FINE was granted above.
        PermissionState state = PermissionState.ofRequest(app, 1, new String[]{FINE, COARSE, "no.such.PERMISSION"});
        assertTrue(state.matches(FINE, COARSE));
        assertFalse(state.matches(FINE));
        assertTrue(state.contains(COARSE));
        assertFalse(state.contains("no.such.PERMISSION"));
        assertFalse(state.contains());
        assertFalse(state.checkPermission("no.such.PERMISSION"));
        assertEquals(Collections.singleton(COARSE), state.getDeniedPermissions());
        assertEquals(Collections.singleton("android.permission-group.UNDEFINED"), state.getAllGroups());

        // A request made only of unknown names leaves nothing denied and reports granted, while a
        // null context with no names reports not granted.
        assertTrue(PermissionState.ofRequest(app, 1, new String[]{"no.such.PERMISSION"}).checkPermission());
        assertFalse(PermissionState.ofRequest(null, 1, new String[0]).checkPermission());
    }

    @Test
    public void groupsLeaveOutAPermissionInNoGroup() {
        // A permission registered with no group stays out of the group sets; nothing is granted in
        // this test, so FINE's group is the only group and it is denied.
        PermissionInfo ungrouped = new PermissionInfo();
        ungrouped.name = "com.example.permission.UNGROUPED";
        shadowOf(app.getPackageManager()).addPermissionInfo(ungrouped);
        PermissionState state = PermissionState.ofRequest(app, 1, new String[]{FINE, ungrouped.name});
        assertEquals(Collections.singleton("android.permission-group.UNDEFINED"), state.getAllGroups());
        assertEquals(state.getAllGroups(), state.getDeniedGroups());
        assertTrue(state.getGrantedGroups().isEmpty());
    }
}
