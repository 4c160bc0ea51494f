// Stand-in for Google Play services (sign-in and Drive), which no registry serves: signing in always
// succeeds and the user's Drive is kept in a local folder of the app (files/drive).
package com.google.android.gms.common.api;

/**
 * Whether a Drive request succeeded.
 */
public class Status {
    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    /**
     * True when the request succeeded.
     */
    public boolean isSuccess() {
        return success;
    }
}
