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
public class g {
    private final Context context;
    private final List<b_2> connectionCallbacks = new ArrayList<>();
    private volatile boolean connected;

    g(Context context) {
        this.context = context;
    }

    /**
     * Connection callbacks: a(Bundle) when connected, a(int) when suspended.
     */
    public interface b_2 {
        void a(Bundle bundle);

        void a(int cause);
    }

    /**
     * Told when a connection fails; the stand-in never fails.
     */
    public interface c_2 {
        void a(ConnectionResult result);
    }

    /**
     * Builds a client.
     */
    public static class a_2 {
        private final Context context;
        private final List<b_2> connectionCallbacks = new ArrayList<>();

        public a_2(Context context) {
            this.context = context;
        }

        /**
         * Names a service or scope to use; the stand-in serves only Drive, so the name is not kept.
         */
        public a_2 a(String apiOrScope) {
            return this;
        }

        public a_2 a(b_2 callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * The stand-in never fails to connect, so the listener is not kept.
         */
        public a_2 a(c_2 listener) {
            return this;
        }

        public g c() {
            g client = new g(context);
            client.connectionCallbacks.addAll(connectionCallbacks);
            return client;
        }
    }

    public void a(b_2 callbacks) {
        connectionCallbacks.add(callbacks);
    }

    /**
     * The stand-in never fails to connect, so the listener is not kept.
     */
    public void a(c_2 listener) {
    }

    /**
     * Connects: on the main looper the client becomes connected and the connected callbacks run.
     */
    public void c() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                for (b_2 callbacks : new ArrayList<>(connectionCallbacks)) {
                    callbacks.a((Bundle) null);
                }
            }
        });
    }

    /**
     * Disconnects.
     */
    public void e() {
        connected = false;
    }

    /**
     * Forgets the signed-in account; the stand-in keeps none, so there is nothing to clear.
     */
    public void g() {
    }

    /**
     * True once connected and until disconnected.
     */
    public boolean h() {
        return connected;
    }

    /**
     * The context the client was built with; the Drive stand-in keeps its folder under it.
     */
    public Context getContext() {
        return context;
    }
}
