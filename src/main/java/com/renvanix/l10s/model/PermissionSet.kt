/*
 * Each entry pairs a request code and a message string resource with the runtime permissions that
 * are asked for together.
 */
package com.renvanix.l10s.model

import android.Manifest.permission

import com.renvanix.l10s.R

enum class PermissionSet(val requestCode: Int, val permissions: Array<String>, val messageResId: Int) {
    LOCATION(
        1000,
        arrayOf(
            permission.ACCESS_COARSE_LOCATION,
            permission.ACCESS_FINE_LOCATION
        ),
        R.string.runtime_permission_request_location
    ),
    /**
     * Unlike LOCATION, this set also holds the background permission along with both foreground
     * permissions.
     */
    BACKGROUND_LOCATION(
        2000,        arrayOf(
            permission.ACCESS_COARSE_LOCATION,
            permission.ACCESS_FINE_LOCATION,
            permission.ACCESS_BACKGROUND_LOCATION
        ),
        R.string.runtime_permission_request_background_location
    ),
    /**
     * This set holds only the background permission. It uses its own code, 2001, but shares its
     * message with BACKGROUND_LOCATION.
     */
    BACKGROUND_LOCATION_OS11_OR_ABOVE(
        2001,
        arrayOf(
            permission.ACCESS_BACKGROUND_LOCATION
        ),
        R.string.runtime_permission_request_background_location
    ),
}
