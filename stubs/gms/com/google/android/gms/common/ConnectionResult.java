/*
 * Stand-in for Google Play services (a device service that is not on this host), written for this
 * project: only the members the app calls, working through android.location.LocationManager.
 */
package com.google.android.gms.common;

/** Why a connection failed; the stand-in never fails to connect. */
public class ConnectionResult {
}
