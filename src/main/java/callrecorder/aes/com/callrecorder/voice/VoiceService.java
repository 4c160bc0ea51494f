/*
 * Runs one voice recording as a foreground service and drives it through messages. onStartCommand
 * starts a looper thread, builds an AudioRecorder on a path from RecordFileManager and starts it
 * at once. The thread's handler, published in the static mMyServiceHandler, takes pause, resume,
 * stop and status requests. Each outcome goes back as a code posted to RecordFragment.mUiHandler.
 * While recording, a one-second Timer counts elapsed seconds in mRecordTime; pausing cancels it
 * and resuming rebuilds it. Every stop path ends in stopSelf, and onDestroy cancels the timer,
 * quits the looper and drops the foreground notification.
 */
package callrecorder.aes.com.callrecorder.voice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import callrecorder.aes.com.callrecorder.MainActivity;
import callrecorder.aes.com.callrecorder.storage.RecordFileManager;

import com.github.lassana.recorder.AudioRecorder;
import com.github.lassana.recorder.AudioRecorderBuilder;
import com.multimedia.acr.callrecorder.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the main service, which does the recording
 * It has a main thread object which handles the messages from UI and perform required action
 */
public class VoiceService extends Service {
    private static final String TAG = VoiceService.class.getSimpleName();
    /**
     * Handler of the MyThread looper through which callers post PAUSE_RECORD, START_RECORD,
     * STOP_RECORD and UPDATE_STATE. It stays null until that thread has run, and onDestroy sets it
     * back to null after quitting the looper.
     */
    public static Handler mMyServiceHandler = null;
    /**
     * True from onStartCommand until onDestroy; UPDATE_STATE requests get no reply while it is
     * false.
     */
    public static Boolean mIsServiceRunning = false;
    /**
     * 1 while audio is being captured and 0 when paused, failed or stopped. It is sent to the UI
     * in arg1 of the UPDATE_STATE reply and decides which branch STOP_RECORD takes.
     */
    public static int mIsRecording = 0;
    /**
     * Elapsed seconds, incremented once per timer tick. It starts at -1, so the tick fired at
     * schedule time brings it to 0.
     */
    private static int mRecordTime = -1;
    /**
     * Static, so only one timer and task pair exists at a time; initTimerTask and onDestroy cancel
     * any previous pair.
     */
    private static Timer mTimer;
    private static TimerTask mTimerTask;
    private AudioRecorder mRecorder;
    private RecordFileManager mFileManager;

    public VoiceService() {
    }

    /**
     * Returns null, so the service cannot be bound and is only started, then driven through the
     * static handler.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The handler thread is started first so mMyServiceHandler becomes available for UI
        // requests. It is assigned on that thread, so it can still be null right after this call.
        MyThread handlerThread = new MyThread();
        handlerThread.start();
        mFileManager = new RecordFileManager(getApplicationContext());
        final String filepath = mFileManager.getVoiceFilePath();
        // The static counter keeps its value across service instances, so it is reset for each new
        // recording.
        mRecordTime = -1;
        mIsServiceRunning = true;
        initTimerTask();

        mIsRecording = 1;
        // The recorder writes to the path chosen by RecordFileManager with the library's default
        // MediaRecorder configuration, and start reports its outcome through the listener.
        mRecorder = AudioRecorderBuilder.with(getApplicationContext()).fileName(filepath)
                .config(AudioRecorder.MediaRecorderConfig.DEFAULT).loggable().build();
        mRecorder.start(new AudioRecorder.OnStartListener() {
            @Override
            public void onStarted() {
                Log.d(TAG, "record onStarted");
                mIsRecording = 1;
                // A Timer or TimerTask that has been cancelled or already scheduled cannot be
                // scheduled again, so a fresh pair is built before each schedule call. The period
                // is 1000 ms with no initial delay.
                initTimerTask();
                mTimer.schedule(mTimerTask, 0, 1000);
                updateNotification(true);
                Message msg = new Message();
                msg.what = RecordFragment.START_RECORD_SUCCESS;
                // START_RECORD_SUCCESS tells RecordFragment that recording is running; STOP_RECORD
                // reports a failure or stop, PAUSE_RECORD_SUCCESS a pause and DISMISS_DIALOG that
                // the service is destroyed.
                RecordFragment.mUiHandler.sendMessage(msg);
            }

            @Override
            public void onException(Exception e) {
                // On failure the UI gets STOP_RECORD, the recording flag is cleared and the
                // service stops itself, which leads to onDestroy.
                Log.e(TAG, "start record onException");
                Toast.makeText(getApplicationContext(),
                        getString(R.string.unable_to_start_new_record), Toast.LENGTH_SHORT).show();
                Message msg = new Message();
                msg.what = RecordFragment.STOP_RECORD;
                RecordFragment.mUiHandler.sendMessage(msg);
                e.printStackTrace();
                mIsRecording = 0;
                VoiceService.this.stopSelf();
            }
        });

        // With START_STICKY the system may recreate the service after killing it. That calls
        // onStartCommand again, which begins a new recording.
        return START_STICKY;
    }

    /**
     * Cancels and drops any existing timer and task, then builds new ones without scheduling them;
     * callers schedule mTimerTask afterwards.
     */
    private void initTimerTask() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not on the looper thread or the main thread.
                mRecordTime++;
                Log.d(TAG, "runtime = " + mRecordTime);
            }
        };
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        Message msg = new Message();
        msg.what = RecordFragment.DISMISS_DIALOG;
        RecordFragment.mUiHandler.sendMessage(msg);

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        mIsServiceRunning = false;
        if (mMyServiceHandler != null) {
            // Quitting the looper makes Looper.loop return in MyThread.run, which ends the thread.
            mMyServiceHandler.getLooper().quit();
            mMyServiceHandler = null;
        }
        updateNotification(false);
        super.onDestroy();
    }

    //a permanent notification in the status bar
    private void updateNotification(boolean status) {
        // With true, puts the service in the foreground under notification id 1; tapping it opens
        // MainActivity with the VOICE_RECORDER extra set to true. With false, leaves the
        // foreground and removes that notification.
        String ns = Context.NOTIFICATION_SERVICE;
        Context context = getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(context);

        NotificationManager nMgr = (NotificationManager) context.getSystemService(ns);
        if (status) {
            String tickerText = getResources().getString(R.string.voice_recording);
            long when = System.currentTimeMillis();
            String title = getResources().getString(R.string.recorder_status);
            String description = getResources().getString(R.string.voice_recording);

            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.putExtra("VOICE_RECORDER", true);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 1, notificationIntent, 0);
            Notification notification = new Notification(R.drawable.ic_voice_record_st, tickerText, when);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context).setContentTitle(title).setContentText(description)
                            .setSmallIcon(R.drawable.ic_voice_record_st).setContentIntent(contentIntent);
            startForeground(1, mBuilder.build());
        } else {
            stopForeground(true);
        }
    }

    /**
     * This is the main thread, which handles the messages from UI
     */
    class MyThread extends Thread {
        private final String INNER_TAG = MyThread.class.getSimpleName();

        @Override
        public void run() {
            setName(INNER_TAG);

            // Looper.prepare must run before the Handler is created so the handler binds to this
            // thread's queue; UI requests are therefore handled here, off the main thread.
            Looper.prepare();

            mMyServiceHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    //parsing the msg here
                    Log.i("BackgroundThread", "handleMessage(Message msg)");

                    switch (msg.what) {
                        // PAUSE_RECORD pauses, START_RECORD resumes, STOP_RECORD stops and saves,
                        // and UPDATE_STATE returns the status (elapsed time and the recording flag).
                        case RecordFragment.PAUSE_RECORD: {
                            // Pausing cancels the timer so mRecordTime stops advancing. The UI
                            // gets PAUSE_RECORD_SUCCESS, or, if the pause fails, STOP_RECORD
                            // followed by a service stop.
                            mRecorder.pause(new AudioRecorder.OnPauseListener() {
                                @Override
                                public void onPaused(String path) {
                                    Log.d(TAG, "record onPaused file = " + path);
                                    mIsRecording = 0;
                                    mTimer.cancel();
                                    Message msg = new Message();
                                    msg.what = RecordFragment.PAUSE_RECORD_SUCCESS;
                                    RecordFragment.mUiHandler.sendMessage(msg);
                                }

                                @Override
                                public void onException(Exception e) {
                                    Log.e(TAG, "pause record onException");
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.unable_to_save), Toast.LENGTH_SHORT).show();
                                    Message msg = new Message();
                                    msg.what = RecordFragment.STOP_RECORD;
                                    RecordFragment.mUiHandler.sendMessage(msg);
                                    mIsRecording = 0;
                                    VoiceService.this.stopSelf();
                                }
                            });
                            break;
                        }
                        case RecordFragment.START_RECORD: {
                            mRecorder.start(new AudioRecorder.OnStartListener() {
                                @Override
                                public void onStarted() {
                                    Log.d(TAG, "record onStarted");
                                    mIsRecording = 1;
                                    // decrement 1 for manual pause and resume
                                    mRecordTime--;
                                    // The new timer ticks at once, so without the decrement the
                                    // count would jump a second. Paused at 5, it drops to 4 here,
                                    // the tick at schedule time brings it back to 5, and one
                                    // second later it reads 6.
                                    initTimerTask();
                                    mTimer.schedule(mTimerTask, 0, 1000);
                                    Message msg = new Message();
                                    msg.what = RecordFragment.START_RECORD_SUCCESS;
                                    RecordFragment.mUiHandler.sendMessage(msg);
                                }

                                @Override
                                public void onException(Exception e) {
                                    Log.e(TAG, "start record onException");
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.unable_to_start_new_record), Toast.LENGTH_SHORT).show();
                                    Message msg = new Message();
                                    msg.what = RecordFragment.STOP_RECORD;
                                    RecordFragment.mUiHandler.sendMessage(msg);
                                    e.printStackTrace();
                                    mIsRecording = 0;
                                    VoiceService.this.stopSelf();
                                }
                            });
                            break;
                        }
                        case RecordFragment.STOP_RECORD: {
                            // While recording, the recording is ended through pause, and its
                            // callbacks report the saved file and stop the service. When already
                            // paused, the same steps run at once.
                            if (mIsRecording == 1) {
                                if (mRecorder != null) {
                                    mRecorder.pause(new AudioRecorder.OnPauseListener() {
                                        @Override
                                        public void onPaused(String path) {
                                            Log.d(TAG, "record onPaused file = " + path);
                                            // Every stop path, including a failed pause, calls
                                            // getRecFileData, sets ListVoiceFragment.mIsNewRecord
                                            // and shows the saved message before stopSelf.
                                            mFileManager.getRecFileData();
                                            ListVoiceFragment.mIsNewRecord = true;
                                            Toast.makeText(getApplicationContext(),
                                                    getString(R.string.record_file_saved), Toast.LENGTH_SHORT).show();
                                            VoiceService.this.stopSelf();
                                        }

                                        @Override
                                        public void onException(Exception e) {
                                            Log.e(TAG, "pause record onException");
                                            e.printStackTrace();
                                            // even there is exception file is saved
                                            mFileManager.getRecFileData();
                                            ListVoiceFragment.mIsNewRecord = true;
                                            Toast.makeText(getApplicationContext(),
                                                    getString(R.string.record_file_saved), Toast.LENGTH_SHORT).show();
                                            VoiceService.this.stopSelf();
                                        }
                                    });
                                    // Cleared once pause has been requested; the pause callbacks
                                    // do not use the field.
                                    mRecorder = null;
                                }
                            } else {
                                mFileManager.getRecFileData();
                                ListVoiceFragment.mIsNewRecord = true;
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.record_file_saved), Toast.LENGTH_SHORT).show();
                                VoiceService.this.stopSelf();
                            }
                            break;
                        }
                        case RecordFragment.UPDATE_STATE: {
                            // Replies only if the UI handler exists and the service is running.
                            // The obj field carries mRecordTime boxed as an Integer, and arg1
                            // carries mIsRecording.
                            if (RecordFragment.mUiHandler != null) {
                                Message msgStatus = new Message();
                                msgStatus.what = RecordFragment.UPDATE_STATE;
                                if (true == mIsServiceRunning) {
                                    // mRecordTime starts at -1 and the first tick fires at
                                    // schedule time, so it holds the elapsed seconds: after ticks
                                    // at 0s, 1s and 2s it is 2, and 2 is sent.
                                    msgStatus.obj = mRecordTime;
                                    msgStatus.arg1 = mIsRecording;
                                    RecordFragment.mUiHandler.sendMessage(msgStatus);
                                } else {
                                    Log.e(TAG,
                                            "Request Received. Service is not Running");
                                }
                            }
                        }
                        break;
                    }
                }
            };
            // Blocks and dispatches messages until onDestroy quits the looper.
            Looper.loop();
        }
    }

}
