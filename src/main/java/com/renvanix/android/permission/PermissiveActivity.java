/*
 * Routes permission requests through PermissionState. If everything is already granted,
 * requestPermissions goes straight to the result callback. Otherwise onRequestPermissions asks the
 * system on API 23 or later, and the platform callback turns the answer into a result snapshot.
 * Subclasses override the PermissionState callbacks.
 */
package com.renvanix.android.permission;

import android.app.Activity;
import android.os.Build;

public class PermissiveActivity extends Activity implements Permissive {

    public void requestPermissions(final int requestCode, final String... names) {
        final PermissionState state = PermissionState.ofRequest(this, requestCode, names);

        if (state.checkPermission()) {
            onRequestPermissionsResult(state);
        }
        else {
            onRequestPermissions(state);
        }
    }

    public void onRequestPermissions(final PermissionState state) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(state.getAllPermissions().toArray(new String[0]),
                    state.getRequestCode());
        }
        else {
            onRequestPermissionsResult(state);
        }
    }


    /**
     * This method is final, so every platform answer reaches subclasses as a PermissionState built
     * by ofResult.
     */
    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        onRequestPermissionsResult(PermissionState.ofResult(this, requestCode, permissions));
    }

    public void onRequestPermissionsResult(final PermissionState state) {
    }
}
