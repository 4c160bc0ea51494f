package callrecorder.aes.com.callrecorder.call;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import callrecorder.aes.com.callrecorder.CallRecorderApp;
import callrecorder.aes.com.callrecorder.SettingActivity;
import callrecorder.aes.com.callrecorder.storage.RecordPreferences;
import callrecorder.aes.com.callrecorder.storage.RecordFileManager;
import callrecorder.aes.com.callrecorder.voice.VoiceService;

import com.multimedia.acr.callrecorder.R;

import java.io.File;

/**
 * Service that records a phone call to a file.
 *
 */
public class RecordService extends Service implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
    public static final int RECORDING_NOTIFICATION_ID = 1;
    private static final String TAG = RecordService.class.getSimpleName();
    private MediaRecorder mMediaRecorder = null;
    private File mFileRecording = null;
    private static RecordFileManager mFileManager;
    public static boolean mIsRecording = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mIsRecording = false;
        mMediaRecorder = new MediaRecorder();

        Log.d(TAG, "onCreate mIsRecording = " + mIsRecording + ", mMediaRecorder = " + mMediaRecorder);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // A voice recording in progress owns the microphone, so a call record is refused instead
        // of starting a second recorder.
        if (VoiceService.mIsServiceRunning) {
            Toast.makeText(this, getString(R.string.unable_to_start_new_record), Toast.LENGTH_SHORT).show();

            return;
        }

        if (intent == null) {
            Log.e(TAG, "onStartCommand intent = " + intent);

            return;
        }

        // mIsRecording is static and shared with other classes. It blocks a second start while the
        // recorder is running.
        if (mIsRecording) {
            Log.e(TAG, "onStartCommand mIsRecording = " + mIsRecording);

            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean shouldRecord = prefs.getBoolean("pref_record_calls", false);
        if (!shouldRecord) {
            Log.e(TAG, "onStartCommand shouldRecord = " + shouldRecord);

            return;
        }

        int numOfRecord = prefs.getInt("pref_current_record", 0);
        int maxNumOfRecord = prefs.getInt("pref_history_size", 50);
        Log.d(TAG, numOfRecord + " >< " + maxNumOfRecord);
        // The record cap defaults to 50. Counts at or above it refuse the call, and the count is
        // refreshed in onDestroy.
        if (numOfRecord >= maxNumOfRecord) {
            String msg = String.format(getString(R.string.maximum_record_reached), maxNumOfRecord);
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

            return;
        }

        String phNumber = intent.getStringExtra("phone_number");
        boolean isIncoming = intent.getBooleanExtra("call_type", false);

        // Skip the call when it doesn't match the contact filter mode:
        // MODE_CONTACTS records only contacts, MODE_UNKNOWN only numbers not in contacts
        int contactState = prefs.getInt("pref_default_mode", SettingActivity.MODE_ALL_CALLS);
        if (contactState != SettingActivity.MODE_ALL_CALLS) {
            boolean isContact = checkPhoneInContact(phNumber);
            if ((contactState == SettingActivity.MODE_CONTACTS && !isContact)
                    || (contactState == SettingActivity.MODE_UNKNOWN && isContact)) {
                Log.e(TAG, "Wrong contactState = " + contactState);
                Toast.makeText(getApplicationContext(), "Wrong contactState = " + contactState, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        int audioSource = prefs.getInt("pref_audio_source", MediaRecorder.AudioSource.MIC);
        int fileFormat = prefs.getInt("pref_audio_format", MediaRecorder.OutputFormat.THREE_GPP);

        // Create file to store the record
        mFileManager = new RecordFileManager(getApplicationContext());
        mFileRecording = mFileManager.createRecFile(phNumber, isIncoming);

        if (mFileRecording == null) {
            Log.e(TAG, "mFileRecording = " + mFileRecording);
            Toast.makeText(getApplicationContext(), "mFileRecording = " + mFileRecording, Toast.LENGTH_SHORT).show();
            // The recorder is released and dropped, so onDestroy skips release(), and the next
            // start creates a new one.
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
            }
            mMediaRecorder = null;

            return;
        }

        // Prepare to start the Media Recorder
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        }
        // reset() returns a reused recorder to its idle state so the setters below are legal. The
        // setters must run in this order: source, format, encoder, output file.
        mMediaRecorder.reset();
        mMediaRecorder.setAudioSource(audioSource);
        mMediaRecorder.setOutputFormat(fileFormat);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        mMediaRecorder.setOutputFile(mFileRecording.getAbsolutePath());
        mMediaRecorder.setOnInfoListener(this);
        mMediaRecorder.setOnErrorListener(this);

        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            // The flag is set only after start() succeeds, so a failed prepare leaves the service
            // able to try again.
            mIsRecording = true;
            Log.d(TAG, "onStartCommand mIsRecording = " + mIsRecording);
            updateNotification(true);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.unable_to_start_new_record), Toast.LENGTH_SHORT).show();
            mMediaRecorder.release();
            mMediaRecorder = null;
            // Clearing mFileManager stops onDestroy from flagging a new record for a file that never
            // recorded.
            mFileManager = null;
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Unable to start recording: " + e, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    @Override
    public void onDestroy() {
        // mFileManager is static and is set only when a file was created, so a non-null value marks a
        // record to list. It is cleared once finished, so a refused call does not finish it again.
        if (mFileManager != null) {
            mFileManager.getRecFileData();
            mFileManager = null;
            // Refresh the list of records after a new record was saved
            HistoryFragment.mIsNewRecord = true;
        }

        // Refresh the record count for the next time the value will be used
        RecordPreferences.getInstance().refreshRecordCount();

        mIsRecording = false;
        Log.d(TAG, "onDestroy mIsRecording = " + mIsRecording + ", mFileManager = " + mFileManager);

        // mMediaRecorder is null after a failed start or a recorder error, which release it.
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
        }
        updateNotification(false);

        super.onDestroy();
    }

    private void updateNotification(boolean status) {
        Log.d(TAG, "RecordService updateNotification status = " + status);

        if (status) {
            String title = getResources().getString(R.string.recorder_status);
            String content = getString(R.string.recording_file);
            // Tapping the notification targets this service class through getService.
            // startForeground keeps the process alive while recording.
            PendingIntent pIntent = PendingIntent.getService(this, 0, new Intent(this, RecordService.class), 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentIntent(pIntent);

            startForeground(RECORDING_NOTIFICATION_ID, builder.build());
        } else {
            // true also removes the recording notification.
            stopForeground(true);
        }
    }

    private boolean checkPhoneInContact(String phNumber) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phNumber));
        String[] projection = new String[] { ContactsContract.PhoneLookup._ID };
        Cursor cursor = CallRecorderApp.getInstance().getContentResolver().query(uri, projection, null, null, null);

        // A null cursor counts as not a contact. The cursor is closed on both paths.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            } else {
                cursor.close();
            }
        }

        return false;
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // The recorder is released on error and dropped, so the next start creates a new one.
        mIsRecording = false;
        mr.release();
        mMediaRecorder = null;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Any info event, such as a reached size or duration limit, marks recording as stopped
        // without releasing the recorder.
        mIsRecording = false;
    }
}
