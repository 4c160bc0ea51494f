/*
 * Runs the screen for signing in to and out of Drive, choosing the upload folder, switching
 * periodic auto-upload on or off, and starting a manual upload. Both login and logout build a
 * fresh client in connectDrive, and onConnected calls startDirChooser, whose branch depends on
 * mode. In login mode, startDirChooser opens a folder picker and sets pref_sign_in_drive; in
 * logout mode, it clears the account and the flag. The picker result in onActivityResult saves the
 * folder's encoded id and resource id to the package-named preferences, where DriveService reads
 * them. The switch schedules or cancels AlarmBroadcastReceiver and stores pref_auto_upload, while
 * the sync button scans the rec_ entries and passes the pending records to DriveService.
 */
package callrecorder.aes.com.callrecorder.drive;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import callrecorder.aes.com.callrecorder.model.RecFileData;
import callrecorder.aes.com.callrecorder.storage.RecordFileManager;
import callrecorder.aes.com.callrecorder.storage.RecordPreferences;
import callrecorder.aes.com.callrecorder.ui.custom.MySwitch;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.multimedia.acr.callrecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Google Drive authentication.
 */
public class GoogleDriveActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Both request codes are matched in onActivityResult to tell a resolved connection apart from
     * a folder picker result.
     */
    public static final int REQUEST_CODE_RESOLUTION = 199;
    public static final int REQUEST_CODE_OPENER = 198;
    public static final String PREF_DRIVE_TYPE = "pref drive type";

    /**
     * The mode is set just before each connect and read in startDirChooser once the connection
     * succeeds.
     */
    public static final int MODE_LOGIN = 1;
    public static final int MODE_LOGOUT = 2;

    private static final String logTag = GoogleDriveActivity.class.getSimpleName();

    private SharedPreferences preferences;

    private int mode = MODE_LOGIN;

    private GoogleApiClient apiClient;
    private View loginButton;
    private View syncButton;
    private TextView loginText;
    private TextView loginDesText;
    private MySwitch autoUploadSwitch;
    private TextView autoUploadDesText;
    /**
     * The dialog cannot be cancelled by the user; it is dismissed by the connection callbacks or
     * when the upload scan ends.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_google_drive);

        loginButton = findViewById(R.id.btn_login);
        syncButton = findViewById(R.id.btn_sync);
        loginText = (TextView) findViewById(R.id.login);
        loginDesText = (TextView) findViewById(R.id.login_des);
        autoUploadSwitch = (MySwitch) findViewById(R.id.enable_auto);
        autoUploadDesText = (TextView) findViewById(R.id.auto_des);
        loginButton.setOnClickListener(loginClickListener);
        syncButton.setOnClickListener(syncClickListener);
        autoUploadSwitch.setOnCheckedChangeListener(autoUploadListener);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.loading));

        // The folder ids go into this package-named file, which DriveService also opens; the
        // sign-in and auto-upload flags live in the default preferences.
        preferences = getSharedPreferences(getPackageName(),
                Context.MODE_PRIVATE);

        final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The stored auto-upload flag sets both the description text and the switch state.
        boolean auto = defaultPreferences.getBoolean("pref_auto_upload", false);

        if (auto) {
            autoUploadDesText.setText(getString(R.string.enabled));
        } else {
            autoUploadDesText.setText(getString(R.string.disabled));
        }

        autoUploadSwitch.setChecked(auto);

        // The sign-in flag decides whether the button is labelled for logout or for login.
        if (defaultPreferences.getBoolean("pref_sign_in_drive", false)) {
            loginText.setText(getString(R.string.logout));
            loginDesText.setText(getString(R.string.logout_google_drive));
        } else {
            loginText.setText(getString(R.string.login));
            loginDesText.setText(getString(R.string.login_google_drive));
        }
    }

    @Override
    protected void onDestroy() {
        // apiClient stays null until the first login or logout, so there may be nothing to
        // disconnect.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(GoogleDriveActivity.this);
            // The same button toggles between sign-out and sign-in, based on the stored flag.
            if (defaultPreferences.getBoolean("pref_sign_in_drive", false)) {
                doLogout();
            } else {
                doLogin();
            }
        }
    };

    private View.OnClickListener syncClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(GoogleDriveActivity.this);
            // Manual upload is offered only after sign-in has been recorded; otherwise a toast
            // asks the user to log in.
            if (defaultPreferences.getBoolean("pref_sign_in_drive", false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GoogleDriveActivity.this);
                String message = getString(R.string.msg_upload_all_records);
                DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The scan runs in UploadAllRecordsTask and ends with a toast or a
                        // DriveService start.
                        new UploadAllRecordsTask().execute();
                    }
                };
                AlertDialog dialog = builder.setMessage(message)
                        .setPositiveButton(getString(R.string.ok), positiveListener)
                        .setNegativeButton(getString(R.string.cancel), negativeListener)
                        .create();
                // The dialog can only be closed with its two buttons.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                Toast.makeText(GoogleDriveActivity.this,
                        getString(R.string.plz_log_in_drive),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener autoUploadListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                autoUploadDesText.setText(getString(R.string.enabled));
                // setAlarm fires once right away and then every half hour, so enabling the switch
                // also starts an upload pass at once.
                AlarmBroadcastReceiver.setAlarm(GoogleDriveActivity.this);
            } else {
                autoUploadDesText.setText(getString(R.string.disabled));
                AlarmBroadcastReceiver.cancelAlarm(GoogleDriveActivity.this);
            }

            final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(GoogleDriveActivity.this);
            SharedPreferences.Editor editor = defaultPreferences.edit();
            editor.putBoolean("pref_auto_upload", isChecked);
            // commit writes synchronously, so the flag is on disk before the listener returns.
            editor.commit();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the user resolves a connection problem, the same client reconnects, and
        // onConnected then continues the login or logout flow.
        if (requestCode == REQUEST_CODE_RESOLUTION && resultCode == RESULT_OK) {
            if (apiClient != null) {
                apiClient.connect();
            }
        } else if (requestCode == REQUEST_CODE_OPENER && resultCode == RESULT_OK) {
            Log.d(logTag, "REQUEST_CODE_OPENER");
            // The picker returns the chosen folder as a DriveId extra.
            DriveId driveId = data.getParcelableExtra(
                    OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
            // Without a resource id, the picker is shown again if the client is still connected;
            // otherwise a reconnect reaches onConnected, which opens it again.
            if (driveId.getResourceId() != null) {
                String resourceId = driveId.getResourceId();

                String savedResourceId = preferences.getString("DRIVE_FOLDER_RES_ID", null);

                if (savedResourceId != null && !savedResourceId.equals(resourceId)) {
                    //a different folder was chosen; old data is kept
                }

                Log.d(logTag, "encode: " + driveId.encodeToString());
                Log.d(logTag, "tostring: " + driveId.toString());
                Log.d(logTag, "getResourceId: " + driveId.getResourceId());
                // The encoded id becomes DriveService's upload target, and the resource id is what
                // it checks to see whether the folder still exists.
                preferences.edit().putString("DRIVE_FOLDER_ENCODE_ID", driveId.encodeToString()).apply();
                preferences.edit().putString("DRIVE_FOLDER_RES_ID", driveId.getResourceId()).apply();

            } else {
                if (getApiClient() != null && getApiClient().isConnected()) {
                    //has connect -> start dir chooser
                    startDirChooser();
                } else {
                    connectDrive();
                }
            }
        }
    }

    private void doLogin() {
        Log.d(logTag, "doLogin");
        mode = MODE_LOGIN;
        // If a connected client already exists, login does nothing: no dialog is shown and the
        // picker is not reopened.
        if (apiClient == null || !apiClient.isConnected()) {
            progressDialog.show();
            connectDrive();
        }
    }

    private void doLogout() {
        Log.d(logTag, "doLogout");
        mode = MODE_LOGOUT;
        // Logout shows no progress dialog and always reconnects, so that onConnected can clear the
        // account.
        connectDrive();
    }

    private void connectDrive() {
        Log.d(logTag, "connectDrive");
        // A new client is built on each call, replacing any earlier one held in apiClient, which
        // is disconnected first.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        // This activity receives both the connection callbacks and the failure callbacks.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        apiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Reached after both a first connection and a reconnection following a resolution.
        startDirChooser();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Called whenever the API client fails to connect.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // With no resolution available, the platform error dialog is shown, and the flow ends here
        // until the user taps again.
        if (!connectionResult.hasResolution()) {
            // show the localized error dialog.
            GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), 0).show();
            return;
        }

        try {
            // The outcome of the resolution comes back to onActivityResult with
            // REQUEST_CODE_RESOLUTION.
            connectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
            Log.i(logTag, "GoogleApiClient connection failed: "
                    + "REQUEST_CODE_RESOLUTION "
                    + connectionResult.toString());
        } catch (IntentSender.SendIntentException e) {
            Log.e(logTag,
                    "Exception while starting resolution activity ", e);
        }
    }

    private void startDirChooser() {
        Log.d(logTag, "startDirChooser");
        final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = defaultPreferences.edit();
        if (mode == MODE_LOGIN) {
            // The picker is limited to Drive folders by their MIME type.
            IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder()
                    .setMimeType(new String[]{"application/vnd.google-apps.folder"})
                    .build(getApiClient());
            try {
                startIntentSenderForResult(
                        intentSender, REQUEST_CODE_OPENER, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.w(logTag, "Unable to send intent", e);
            }
            // The sign-in flag is set as soon as the picker is launched, before the user has
            // chosen a folder.
            editor.putBoolean("pref_sign_in_drive", true);
            loginText.setText(getString(R.string.logout));
            loginDesText.setText(getString(R.string.logout_google_drive));
        } else {
            // Clears the default account and disconnects before the sign-in flag is cleared.
            apiClient.clearDefaultAccountAndReconnect();
            apiClient.disconnect();
            editor.putBoolean("pref_sign_in_drive", false);
            loginText.setText(getString(R.string.login));
            loginDesText.setText(getString(R.string.login_google_drive));
        }
        // One commit stores whichever flag value the branch above chose.
        editor.commit();
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    /**
     * Builds the list of recordings that are not yet uploaded. It shows the progress dialog before
     * the background scan and dismisses it once the result has been handed off.
     */
    protected class UploadAllRecordsTask extends AsyncTask<String, String, Void> {
        ArrayList<RecFileData> records;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            records = new ArrayList<>();
            //get all records haven't uploaded to drive.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GoogleDriveActivity.this);
            Map<String, ?> keys = preferences.getAll();
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                if (entry.getKey().startsWith("rec_")) {
                    // Each key is "rec_" followed by the file path, so, for example,
                    // "rec_/sdcard/a.amr" yields "/sdcard/a.amr".
                    String filePath = entry.getKey().substring("rec_".length());
                    File file = new File(filePath);
                    if (file.exists()) {
                        final RecFileData recFile = RecordPreferences.getInstance().getData(filePath);
                        if (recFile != null) {
                            // The duration in seconds, which every writer stores as digits.
                            long duration = Long.parseLong(recFile.duration);
                            // A zero duration marks a record to discard; its file is deleted on a
                            // separate thread, and only while no recording is running.
                            if (duration == 0l) {
                                //always delete N/A record
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!RecordPreferences.isRecording())
                                            RecordFileManager.deleteFile(new File(recFile.getFilePath()));
                                    }
                                }).start();
                            } else {
                                //skip records already uploaded
                                if (recFile.getUploadStatus() != 1) {
                                    // Records whose upload status is 1 are left out; any other
                                    // status is queued.
                                    records.add(recFile);
                                }
                            }
                        }
                    } else {
                        //file doesnt exist, delete record in pref
                        if (!RecordPreferences.isRecording()) {
                            // A missing file's entry is removed, but only while no recording is in
                            // progress.
                            RecordPreferences.getInstance().removeData(filePath);
                        }
                    }
                }
            }
            // The list is ordered with RecFileData's file name comparator before it is handed to
            // DriveService.
            Collections.sort(records, new RecFileData.FileNameComparator());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // An empty list means there is nothing pending, so a toast is shown instead of
            // starting the service.
            if (records.size() == 0) {
                Toast.makeText(GoogleDriveActivity.this,
                        getString(R.string.msg_all_records_uploaded),
                        Toast.LENGTH_SHORT).show();
            } else {
                DriveService.startUpload(GoogleDriveActivity.this, records);
            }
            progressDialog.dismiss();
        }
    }

}
