/*
 * Service version of the same flow: since there is no Activity to show a dialog,
 * onRequestPermissions passes the request snapshot unchanged to the result callback.
 */
package com.renvanix.android.permission;

import android.app.Service;

public abstract class PermissiveService extends Service implements Permissive {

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
        onRequestPermissionsResult(state);
    }

    public void onRequestPermissionsResult(final PermissionState state) {
    }
}
