/*
 * Stand-in for Google Play services (a device service that is not on this host), written for this
 * project: only the members the app calls, working through android.location.LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/** The answer of a settings check. */
public final class LocationSettingsResult {
    private final Status status;
    private final LocationSettingsStates states;

    public LocationSettingsResult(Status status, LocationSettingsStates states) {
        this.status = status;
        this.states = states;
    }

    public Status getStatus() {
        return status;
    }

    public LocationSettingsStates getLocationSettingsStates() {
        return states;
    }
}
