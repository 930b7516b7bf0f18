/*
 * Stand-in for Google Play services (a device service that is not on this host), written for this
 * project: only the members the app calls, working through android.location.LocationManager.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/** A client that connects at once (on the main looper) and reports it to its callbacks. */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private final Runnable connecting = new Runnable() {
        @Override
        public void run() {
            connected = true;
            for (ConnectionCallbacks callback : callbacks) {
                callback.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.callbacks = builder.callbacks;
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        if (!connected) {
            handler.post(connecting);
        }
    }

    public void disconnect() {
        handler.removeCallbacks(connecting);
        connected = false;
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /**
         * The listener is dropped, so onConnectionFailed is never called; the real builder
         * registers it to hear about failed connections.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * The API is ignored; the real builder adds it to the APIs the client connects to.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
