// Stand-in for Google Play services (sign-in and Drive), which no registry serves: signing in always
// succeeds and the user's Drive is kept in a local folder of the app (files/drive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;

/**
 * Drive requests. The Drive is the folder files/drive of the app; a folder's resource id is its
 * absolute path.
 */
public class DriveApi {
    /** Name of the app folder that stands for the user's Drive. */
    public static final String ROOT_FOLDER = "drive";

    DriveApi() {
    }

    /**
     * Fetches a folder by its resource id; succeeds only when that folder exists.
     */
    public PendingResult<DriveIdResult> fetchDriveId(GoogleApiClient client, String resourceId) {
        return new PendingResult<>(new DriveIdResult(new Status(new File(resourceId).isDirectory())));
    }

    /**
     * The root folder of the Drive, made when missing.
     */
    public DriveFolder getRootFolder(GoogleApiClient client) {
        File root = new File(client.getContext().getFilesDir(), ROOT_FOLDER);
        root.mkdirs();
        return new DriveFolder(root);
    }

    /**
     * A builder for the folder picker.
     */
    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }

    /**
     * Result of fetching a folder by its id.
     */
    public static class DriveIdResult {
        private final Status status;

        DriveIdResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }
}
