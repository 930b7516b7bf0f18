/*
 * Stand-in for Google Play services (a device service that is not on this host), written for this
 * project: only the members the app calls, working through android.location.LocationManager.
 */
package com.google.android.gms.location;

/** Which location providers are usable; the app reads none of it. */
public final class LocationSettingsStates {
}
