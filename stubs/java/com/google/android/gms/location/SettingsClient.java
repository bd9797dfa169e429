/* Stand-in for Play services location (see LocationServices): settings are judged from the providers. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {

    private final LocationManager manager;

    SettingsClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        // RESOLUTION_REQUIRED: the user has to turn location on
        return Tasks.forException(new ApiException(new Status(6)));
    }
}
