package callrecorder.aes.com.callrecorder.drive;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import callrecorder.aes.com.callrecorder.model.RecFileData;
import callrecorder.aes.com.callrecorder.storage.RecordFileManager;
import callrecorder.aes.com.callrecorder.storage.RecordPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Use Alarm to auto upload to Google Drive on 30 mins intervals.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {
    private static final String logTag = AlarmBroadcastReceiver.class.getSimpleName();

    private Context context;

    //Alarm to upload on 30 mins intervals
    public static void setAlarm(Context context) {
        Log.d(logTag, "AlarmBroadcast setAlarm()");
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, AlarmBroadcastReceiver.class);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, i, 0);

        // Fires at once, then every 30 minutes; RTC_WAKEUP wakes the device when the alarm is due.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(),
                AlarmManager.INTERVAL_HALF_HOUR,
                pendingIntent);
    }

    public static void cancelAlarm(Context context) {
        Log.d(logTag, "AlarmBroadcast cancelAlarm()");
        // Must build the same Intent and request code 0 as setAlarm so the PendingIntent matches
        // and cancel finds the alarm.
        Intent i = new Intent(context, AlarmBroadcastReceiver.class);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, i, 0);

        AlarmManager manager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        manager.cancel(pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(logTag, "AlarmBroadcast onReceive()");

        // Kept in a field so the background task can read preferences and start the upload service
        // after onReceive returns.
        this.context = context;

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Created here but only acquired in onPreExecute and released in onPostExecute, so the CPU
        // stays awake while records are collected.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, logTag);

        CollectAndUploadTask collectAndUploadTask = new CollectAndUploadTask(wakeLock);
        collectAndUploadTask.execute();
    }

    /**
     * Collects records not yet uploaded from the default preferences, then passes them to
     * DriveService on the main thread.
     */
    protected class CollectAndUploadTask extends AsyncTask<String, String, Void> {
        private PowerManager.WakeLock wakeLock;
        ArrayList<RecFileData> records;

        public CollectAndUploadTask(PowerManager.WakeLock wakeLock) {
            this.wakeLock = wakeLock;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //keep the CPU awake until the upload is started
            wakeLock.acquire();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Rebuilt on every run so onPostExecute never sees records from an earlier pass.
            records = new ArrayList<>();
            //get all records haven't uploaded to drive.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            Map<String, ?> keys = preferences.getAll();
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                // Record entries are keyed "rec_" plus the file path; all other preference keys
                // are ignored.
                if (entry.getKey().startsWith("rec_")) {
                    String filePath = entry.getKey().substring("rec_".length());
                    File file = new File(filePath);
                    if (file.exists()) {
                        final RecFileData recFile = RecordPreferences.getInstance().getData(filePath);
                        if (recFile != null) {
                            // The duration must hold only digits; any other text throws
                            // NumberFormatException and ends the whole scan.
                            long duration = Long.parseLong(recFile.duration);
                            // A zero duration marks an unfinished record; its file is
                            // deleted instead of uploaded.
                            if (duration == 0l) {
                                //always delete N/A record
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Deletion is skipped while a call is being recorded.
                                        if (!RecordPreferences.isRecording())
                                            RecordFileManager.deleteFile(new File(recFile.getFilePath()));
                                    }
                                }).start();
                            } else {
                                //skip records already uploaded
                                if (recFile.getUploadStatus() != 1) {
                                    Log.d(logTag, recFile.getFilePath());
                                    records.add(recFile);
                                }
                            }
                        }
                    } else {
                        //file doesnt exist, delete record in pref
                        if (!RecordPreferences.isRecording()) {
                            RecordPreferences.getInstance().removeData(filePath);
                        }
                    }
                }
            }
            // Sorted by file name so uploads follow a stable order.
            Collections.sort(records, new RecFileData.FileNameComparator());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (records.size() == 0)
                Log.d(logTag, "No new record to upload");
            else
                DriveService.startUpload(context, records);

            // Released on every path through onPostExecute, after the upload service has been
            // started.
            wakeLock.release();
        }
    }
}
