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
import com.google.android.gms.common.api.g;
import com.google.android.gms.common.api.n;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.c_2;
import com.google.android.gms.drive.f;
import com.multimedia.acr.callrecorder.R;

import java.util.ArrayList;

/**
 * Background Service to upload records to Google Drive.
 */
public class DriveService extends Service implements g.b_2, g.c_2 {
    private static final String logTag = DriveService.class.getSimpleName();
    private static final String EXTRA_RECORDS = "bundle list records";

    /**
     * Records travel as a parcelable list extra, so RecFileData must stay Parcelable.
     */
    public static void startUpload(Context context, ArrayList<RecFileData> records) {
        Intent driveService = new Intent(context, DriveService.class);
        driveService.putParcelableArrayListExtra(EXTRA_RECORDS, records);
        context.startService(driveService);
    }

    private SharedPreferences preferences = null;
    private g apiClient = null;
    private ArrayList<RecFileData> records;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Private preferences named after the package hold the Drive folder ids, apart from the
        // default preferences used for record entries.
        preferences = getSharedPreferences(getPackageName(),
                Context.MODE_PRIVATE);

        // apiClient starts as null, so a client is built once per service instance and connects
        // with this service as both callback listeners.
        if (apiClient == null) {
            apiClient = new g.a_2(this)
                    .a(com.google.android.gms.drive.b_2.f)
                    .a(com.google.android.gms.drive.b_2.b)
                    .a(com.google.android.gms.drive.b_2.c)
                    .a((g.b_2) this)
                    .a((g.c_2) this)
                    .c();
        }
        apiClient.c(); //connect request
    }

    /**
     * Return START_NOT_STICKY: a killed service is not re-started until it is started again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // May be null, for example when the Intent carries no list; uploadRecords then runs the
        // task with no arguments.
        records = intent.getParcelableArrayListExtra(EXTRA_RECORDS);
        // A killed service is not restarted, so records pending at that time are picked up by the
        // next alarm or a manual sync.
        return START_NOT_STICKY;
    }

    /**
     * Connected callback: checks the saved folder still exists before uploading; with no saved
     * folder id nothing is uploaded and the service stops.
     */
    @Override
    public void a(Bundle bundle) {
        //get drive folder resource id
        String folderResId = preferences.getString("DRIVE_FOLDER_RES_ID", null);
        if (folderResId != null) {
            //check drive folder resource id is valid
            com.google.android.gms.drive.b_2.h
                    .a(getApiClient(), folderResId)
                    .a(getFolderCallback);
        } else {
            stopSelf();
        }
    }

    /**
     * Uploads only when an encoded folder id is saved; the service stops itself once the task
     * reports, success or failure.
     */
    private void uploadRecords() {
        String encodeId = preferences.getString("DRIVE_FOLDER_ENCODE_ID", null);
        if (encodeId != null) {
            DriveId driveId = DriveId.b(encodeId);
            DriveUploadTask uploadTask = new DriveUploadTask(this, driveId.d());
            uploadTask.setListener(new DriveUploadTask.UploadListener() {
                @Override
                public void onUploadFinished(boolean isSuccess) {
                    if (isSuccess) {
                        Log.d(logTag, "upload to drive DONE");
                    } else {
                        Log.d(logTag, "upload to drive FAILED");
                    }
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
    public void a(int cause) {
        Log.i(logTag, "GoogleApiClient connection suspended");
    }

    @Override
    public void a(ConnectionResult result) {
        Log.i(logTag, "GoogleApiClient connection onConnectionFailed");
        stopSelf();
    }

    @Override
    public void onDestroy() {
        apiClient.e();
        super.onDestroy();
    }

    public com.google.android.gms.common.api.g getApiClient() {
        return apiClient;
    }

    /**
     * If the saved folder can't be fetched, a new folder named after the app is created under the
     * root folder and its ids replace the saved ones.
     */
    final private n<c_2.b_2> getFolderCallback = new n<c_2.b_2>() {
        @Override
        public void a(c_2.b_2 result) {
            if (!result.a().f()) {
                //folder doesnt exist or unauthorized
                com.google.android.gms.drive.n changeSet = new com.google.android.gms.drive.n.a_2()
                        .d(getString(R.string.app_name))
                        .a();
                com.google.android.gms.drive.b_2.h
                        .b(getApiClient())
                        .a(getApiClient(), changeSet)
                        .a(createFolderCallback);
            } else {
                uploadRecords();
            }
        }
    };

    final n<f.b_2> createFolderCallback = new n<f.b_2>() {
        @Override
        public void a(f.b_2 result) {
            if (result.a().f()) {
                DriveId driveId = result.b().a();
                // Both ids are written together so the connected callback and uploadRecords use
                // the same folder.
                preferences.edit().putString("DRIVE_FOLDER_ENCODE_ID", driveId.f()).apply();
                preferences.edit().putString("DRIVE_FOLDER_RES_ID", driveId.a()).apply();
                uploadRecords();
            } else {
                stopSelf();
            }
        }
    };
}
