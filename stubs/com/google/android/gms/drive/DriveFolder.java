// Stand-in for Google Play services (sign-in and Drive), which no registry serves: signing in always
// succeeds and the user's Drive is kept in a local folder of the app (files/drive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;

/**
 * A Drive folder: a directory under the app's Drive folder.
 */
public class DriveFolder {
    private final File folder;

    DriveFolder(File folder) {
        this.folder = folder;
    }

    /**
     * The folder's id.
     */
    public DriveId getDriveId() {
        return new DriveId(folder.getAbsolutePath());
    }

    /**
     * Creates a subfolder named by the change set's title (or keeps the one already there).
     */
    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        File child = new File(folder, changeSet.title);
        // An existing folder of that title is reused here; real Drive makes a second folder with
        // the same title.
        boolean made = child.isDirectory() || child.mkdirs();
        return new PendingResult<>(new DriveFolderResult(new Status(made), new DriveFolder(child)));
    }

    /**
     * The directory that holds this folder's files.
     */
    public File getFile() {
        return folder;
    }

    /**
     * Result of creating a folder.
     */
    public static class DriveFolderResult {
        private final Status status;
        private final DriveFolder folder;

        DriveFolderResult(Status status, DriveFolder folder) {
            this.status = status;
            this.folder = folder;
        }

        public Status getStatus() {
            return status;
        }

        /**
         * The folder made.
         */
        public DriveFolder getDriveFolder() {
            return folder;
        }
    }
}
