/*
 * Declares the contract for asking for permissions and for receiving a PermissionState before the
 * request and after the result.
 */
package com.renvanix.android.permission;

public interface Permissive {
    void requestPermissions(int requestCode, String... names);

    void onRequestPermissions(PermissionState state);

    void onRequestPermissionsResult(PermissionState state);
}
