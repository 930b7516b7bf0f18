/*
 * Stand-in for Google Play services (a device service that is not on this host), written for this
 * project: only the members the app calls, working through android.location.LocationManager.
 */
package com.google.android.gms.common.api;

/** A result that is known at once and handed to the callback when one is set. */
public class PendingResult<R> {
    private final R result;
    private final Status status;

    public PendingResult(R result, Status status) {
        this.result = result;
        this.status = status;
    }

    public void setResultCallback(ResultCallbacks<? super R> callback) {
        if (status.isSuccess()) {
            callback.onSuccess(result);
        } else {
            callback.onFailure(status);
        }
    }
}
