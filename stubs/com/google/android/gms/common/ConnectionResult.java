// Stand-in for Google Play services (sign-in and Drive), which no registry serves: signing in always
// succeeds and the user's Drive is kept in a local folder of the app (files/drive).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Why a connection failed. The stand-in always connects, so it never hands one out.
 */
public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Whether the user can resolve the problem; the stand-in offers no resolution.
     */
    public boolean hasResolution() {
        return false;
    }

    /**
     * The error code.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Starts the resolution screen; there is none, so this always throws.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // The real ConnectionResult does nothing when there is no resolution; this one throws.
        throw new IntentSender.SendIntentException("no resolution for error " + errorCode);
    }
}
