/* Stand-in for Play services location (see LocationServices). */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        // Kept unchecked; no getter reads it.
        this.priority = priority;
        return this;
    }
}
