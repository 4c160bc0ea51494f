// Stand-in for Google Play services (sign-in and Drive), which no registry serves: signing in always
// succeeds and the user's Drive is kept in a local folder of the app (files/drive).
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Builds the folder picker, {@link FolderPickerActivity}, which answers with the picked folder's
 * {@link DriveId} in the extra {@link #EXTRA_RESPONSE_DRIVE_ID}.
 */
public class OpenFileActivityBuilder {
    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

    OpenFileActivityBuilder() {
    }

    /**
     * The types to list; the picker lists folders only, so they are not kept.
     */
    public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
        return this;
    }

    /**
     * The sender that opens the picker.
     */
    public IntentSender build(GoogleApiClient client) {
        // A client that is not connected still opens the picker here; the real builder throws.
        Context context = client.getContext();
        Intent intent = new Intent(context, FolderPickerActivity.class);
        return PendingIntent.getActivity(context, 0, intent, 0).getIntentSender();
    }
}
