/* Stand-in for Play services location (see LocationServices). */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The next fix of the network provider, or of GPS when the network provider is off. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        // The priority argument is ignored, and the provider is picked only by which one is on.
        String provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        if (!manager.isProviderEnabled(provider)) {
            return Tasks.forResult(null);
        }
        // Cancelling the token cancels the task, but the single update stays requested from the
        // manager.
        TaskCompletionSource<Location> source = new TaskCompletionSource<>(token);
        manager.requestSingleUpdate(provider, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                source.trySetResult(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
                source.trySetResult(null);
            }
        }, Looper.getMainLooper());
        return source.getTask();
    }

    /** The newest fix any provider still holds, or null. */
    public Task<Location> getLastLocation() {
        Location last = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return Tasks.forResult(last);
    }
}
