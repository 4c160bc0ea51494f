// Stand-in for Google Play services (sign-in and Drive), which no registry serves: signing in always
// succeeds and the user's Drive is kept in a local folder of the app (files/drive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.g;

import java.io.File;

/**
 * A Drive folder: a directory under the app's Drive folder.
 */
public class f {
    private final File folder;

    f(File folder) {
        this.folder = folder;
    }

    /**
     * The folder's id.
     */
    public DriveId a() {
        return new DriveId(folder.getAbsolutePath());
    }

    /**
     * Creates a subfolder named by the change set's title (or keeps the one already there).
     */
    public PendingResult<b_2> a(g client, n changeSet) {
        File child = new File(folder, changeSet.title);
        boolean made = child.isDirectory() || child.mkdirs();
        return new PendingResult<>(new b_2(new Status(made), new f(child)));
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
    public static class b_2 {
        private final Status status;
        private final f folder;

        b_2(Status status, f folder) {
            this.status = status;
            this.folder = folder;
        }

        public Status a() {
            return status;
        }

        /**
         * The folder made.
         */
        public f b() {
            return folder;
        }
    }
}
