/*
 * Stand-in for Google Play services (a device service that is not on this host), written for this
 * project: only the members the app calls, working through android.location.LocationManager.
 */
package com.google.android.gms.common.api;

/** Names an API a client is built with. */
public final class Api {
}
