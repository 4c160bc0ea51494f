// Stand-in for Google Play services (sign-in and Drive), which no registry serves: signing in always
// succeeds and the user's Drive is kept in a local folder of the app (files/drive).
package com.google.android.gms.drive;

/**
 * Entry point to Drive.
 */
public final class Drive {
    /** The Drive service, as named to the client builder. */
    public static final String API = "drive";
    /** Access to the files the app makes. */
    public static final String SCOPE_FILE = "drive.file";
    /** Access to the app's own folder. */
    public static final String SCOPE_APPFOLDER = "drive.appfolder";
    /** The Drive requests. */
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
