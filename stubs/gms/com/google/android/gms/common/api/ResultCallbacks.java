/*
 * Stand-in for Google Play services (a device service that is not on this host), written for this
 * project: only the members the app calls, working through android.location.LocationManager.
 */
package com.google.android.gms.common.api;

/** Receives a PendingResult. */
public abstract class ResultCallbacks<R> {
    public abstract void onSuccess(R result);

    public abstract void onFailure(Status status);
}
