// Stand-in for Google Play services (sign-in and Drive), which no registry serves: signing in always
// succeeds and the user's Drive is kept in a local folder of the app (files/drive).
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * Id of a Drive folder. Its resource id is the folder's absolute path.
 */
public class DriveId implements Parcelable {
    private static final String PREFIX = "DriveId:";

    private final String resourceId;

    /**
     * An id for the folder at the given absolute path (the folder picker answers with one).
     */
    public DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Reads the text that {@link #encodeToString()} writes.
     */
    public static DriveId decodeFromString(String encoded) {
        // The prefix goes unchecked, so other text just loses its first eight characters; the real
        // DriveId throws there.
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    /**
     * The resource id.
     */
    public String getResourceId() {
        return resourceId;
    }

    /**
     * The id as text, read back by {@link #decodeFromString(String)}.
     */
    public String encodeToString() {
        return PREFIX + resourceId;
    }

    /**
     * The folder this id names.
     */
    public DriveFolder asDriveFolder() {
        return new DriveFolder(new File(resourceId));
    }

    @Override
    public String toString() {
        return encodeToString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resourceId);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel in) {
            return new DriveId(in.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
