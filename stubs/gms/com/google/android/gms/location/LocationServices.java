/*
 * Stand-in for Google Play services (a device service that is not on this host), written for this
 * project: only the members the app calls, working through android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/** The location APIs, served by the GPS provider of LocationManager. */
public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        public Location getLastLocation(GoogleApiClient client) {
            // Only the GPS provider's last fix is read, so this gives null when GPS has none,
            // whereas the real fused provider can also answer from network and other sources.
            return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            listeners.put(listener, forward);
            // Fixes come from GPS alone at the request's interval; its fastest interval and
            // priority play no part, unlike in the real fused provider.
            locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, forward, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = listeners.remove(listener);
            if (forward != null) {
                locationManager(client).removeUpdates(forward);
            }
        }
    }

    public static class SettingsApi {
        /** Satisfied when the GPS provider is enabled; nothing here can change the settings. */
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            boolean gps = locationManager(client).isProviderEnabled(LocationManager.GPS_PROVIDER);
            Status status = new Status(gps ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE);
            return new PendingResult<>(new LocationSettingsResult(status, new LocationSettingsStates()), status);
        }
    }
}
