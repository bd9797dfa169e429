/*
 * Stand-in for Play services location (Play services are not on these machines). It hands on to
 * android.location.LocationManager: fixes come from the network or GPS provider, and the settings
 * check passes while either provider is on.
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
