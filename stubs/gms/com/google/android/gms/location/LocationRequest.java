/*
 * Stand-in for Google Play services (a device service that is not on this host), written for this
 * project: only the members the app calls, working through android.location.LocationManager.
 */
package com.google.android.gms.location;

/** How often fixes are wanted. */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
