// Stand-in for Google Play services (sign-in and Drive), which no registry serves: signing in always
// succeeds and the user's Drive is kept in a local folder of the app (files/drive).
package com.google.android.gms.common.api;

/**
 * Receives the result of a {@link PendingResult} on the main thread.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
