// Stand-in for Google Play services (sign-in and Drive), which no registry serves: signing in always
// succeeds and the user's Drive is kept in a local folder of the app (files/drive).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The client that connects to Google Play services. Connecting always succeeds: the connected
 * callbacks are posted to the main looper.
 */
public class GoogleApiClient {
    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
    private volatile boolean connected;

    GoogleApiClient(Context context) {
        this.context = context;
    }

    /**
     * Connection callbacks.
     */
    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    /**
     * Told when a connection fails; the stand-in never fails.
     */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /**
     * Builds a client.
     */
    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Names a service to use; the stand-in serves only Drive, so the name is not kept.
         */
        public Builder addApi(String api) {
            return this;
        }

        /**
         * Names a scope to ask for; the stand-in grants all, so the name is not kept.
         */
        public Builder addScope(String scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * The stand-in never fails to connect, so the listener is not kept.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context);
            client.connectionCallbacks.addAll(connectionCallbacks);
            return client;
        }
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        // Unlike the real client, a callback added while connected is not told at once.
        connectionCallbacks.add(callbacks);
    }

    /**
     * The stand-in never fails to connect, so the listener is not kept.
     */
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
    }

    /**
     * Connects: on the main looper the client becomes connected and the connected callbacks run.
     */
    public void connect() {
        // Each call posts the callbacks again, even when already connected; the real client does
        // nothing then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    /**
     * Disconnects.
     */
    public void disconnect() {
        connected = false;
    }

    /**
     * Forgets the signed-in account and connects again; the stand-in keeps no account and stays
     * as it is.
     */
    public void clearDefaultAccountAndReconnect() {
    }

    /**
     * True once connected and until disconnected.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * The context the client was built with; the Drive stand-in keeps its folder under it.
     */
    public Context getContext() {
        return context;
    }
}
