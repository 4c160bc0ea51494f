/*
 * Uploads recordings to a Drive folder from a started background service. startUpload packs the
 * records into an intent extra; onCreate builds and connects the API client, and onStartCommand
 * stores the list. Once connected, the saved folder resource id is checked; if the fetch fails, a
 * folder titled with the app name is created under the root and its ids are saved. uploadRecords
 * then hands the records to DriveUploadTask, whose finish callback stops the service, and
 * onDestroy disconnects the client. Two keys in the package-named preferences hold the folder: the
 * resource id is used for the check and the encoded DriveId is the upload target.
 */
package callrecorder.aes.com.callrecorder.drive;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import callrecorder.aes.com.callrecorder.model.RecFileData;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;
import com.multimedia.acr.callrecorder.R;

import java.util.ArrayList;

/**
 * Background Service to upload records to Google Drive.
 */
public class DriveService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String logTag = DriveService.class.getSimpleName();
    private static final String EXTRA_RECORDS = "bundle list records";

    /**
     * If the service is already running, only onStartCommand runs again and replaces records;
     * onCreate and the connect request are not repeated.
     */
    public static void startUpload(Context context, ArrayList<RecFileData> records) {
        Intent driveService = new Intent(context, DriveService.class);
        driveService.putParcelableArrayListExtra(EXTRA_RECORDS, records);
        context.startService(driveService);
    }

    private SharedPreferences preferences = null;
    private GoogleApiClient apiClient = null;
    private ArrayList<RecFileData> records;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is the package-named preferences file, not the default one that holds the rec_
        // entries; GoogleDriveActivity writes the folder ids to the same file.
        preferences = getSharedPreferences(getPackageName(),
                Context.MODE_PRIVATE);

        // Each new service instance starts with a null client, so the builder runs once per
        // instance.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        // Connecting is asynchronous; the outcome arrives later through onConnected or
        // onConnectionFailed, and uploadRecords reads whatever records holds at that point.
        apiClient.connect(); //connect request
    }

    /**
     * Return START_NOT_STICKY: a killed service is not re-started until it is started again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Replaces any list from an earlier start of this same instance.
        records = intent.getParcelableArrayListExtra(EXTRA_RECORDS);
        return START_NOT_STICKY;
    }

    /**
     * Connected callback: checks the saved folder still exists before uploading; with no saved
     * folder id nothing is uploaded and the service stops.
     */
    @Override
    public void onConnected(Bundle bundle) {
        //get drive folder resource id
        String folderResId = preferences.getString("DRIVE_FOLDER_RES_ID", null);
        if (folderResId != null) {
            //check drive folder resource id is valid
            Drive.DriveApi
                    .fetchDriveId(getApiClient(), folderResId)
                    .setResultCallback(getFolderCallback);
        } else {
            // Stopping leads to onDestroy, which disconnects the client.
            stopSelf();
        }
    }

    private void uploadRecords() {
        String encodeId = preferences.getString("DRIVE_FOLDER_ENCODE_ID", null);
        if (encodeId != null) {
            // The encoded id is decoded back into a DriveId and used as the target folder.
            DriveId driveId = DriveId.decodeFromString(encodeId);
            DriveUploadTask uploadTask = new DriveUploadTask(this, driveId.asDriveFolder());
            uploadTask.setListener(new DriveUploadTask.UploadListener() {
                @Override
                public void onUploadFinished(boolean isSuccess) {
                    if (isSuccess) {
                        Log.d(logTag, "upload to drive DONE");
                    } else {
                        Log.d(logTag, "upload to drive FAILED");
                    }
                    // The service stops after both a successful and a failed upload.
                    stopSelf();
                }
            });

            if(records != null) {
                uploadTask.execute(records.toArray(new RecFileData[records.size()]));
            }else{
                //no records passed
                uploadTask.execute();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(logTag, "GoogleApiClient connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(logTag, "GoogleApiClient connection onConnectionFailed");
        // A failed connection is not retried; the service simply stops.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // apiClient is set in onCreate, so it is non-null here.
        apiClient.disconnect();
        super.onDestroy();
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    final private ResultCallback<DriveApi.DriveIdResult> getFolderCallback = new ResultCallback<DriveApi.DriveIdResult>() {
        @Override
        public void onResult(DriveApi.DriveIdResult result) {
            if (!result.getStatus().isSuccess()) {
                //folder doesnt exist or unauthorized
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle(getString(R.string.app_name))
                        .build();
                // Creates a fresh folder under the Drive root; its result goes to
                // createFolderCallback.
                Drive.DriveApi
                        .getRootFolder(getApiClient())
                        .createFolder(getApiClient(), changeSet)
                        .setResultCallback(createFolderCallback);
            } else {
                uploadRecords();
            }
        }
    };

    final ResultCallback<DriveFolder.DriveFolderResult> createFolderCallback = new ResultCallback<DriveFolder.DriveFolderResult>() {
        @Override
        public void onResult(DriveFolder.DriveFolderResult result) {
            if (result.getStatus().isSuccess()) {
                DriveId driveId = result.getDriveFolder().getDriveId();
                // apply updates the in-memory preferences at once, so uploadRecords, called just
                // below, already reads the new encoded id.
                preferences.edit().putString("DRIVE_FOLDER_ENCODE_ID", driveId.encodeToString()).apply();
                preferences.edit().putString("DRIVE_FOLDER_RES_ID", driveId.getResourceId()).apply();
                uploadRecords();
            } else {
                // If the folder cannot be created, nothing is uploaded.
                stopSelf();
            }
        }
    };
}
