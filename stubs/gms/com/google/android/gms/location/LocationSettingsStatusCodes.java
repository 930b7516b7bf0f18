/*
 * Stand-in for Google Play services (a device service that is not on this host), written for this
 * project: only the members the app calls, working through android.location.LocationManager.
 */
package com.google.android.gms.location;

/** The status codes of a settings check. */
public final class LocationSettingsStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
}
