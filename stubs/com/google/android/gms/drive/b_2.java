// Stand-in for Google Play services (sign-in and Drive), which no registry serves: signing in always
// succeeds and the user's Drive is kept in a local folder of the app (files/drive).
package com.google.android.gms.drive;

/**
 * Entry point to Drive.
 */
public final class b_2 {
    /** The Drive service, as named to the client builder. */
    public static final String f = "drive";
    /** Access to the files the app makes. */
    public static final String b = "drive.file";
    /** Access to the app's own folder. */
    public static final String c = "drive.appfolder";
    /** The Drive requests. */
    public static final c_2 h = new c_2();

    private b_2() {
    }
}
