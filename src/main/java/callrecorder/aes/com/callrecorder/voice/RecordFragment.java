/*
 * Shows a voice-recording screen whose one button starts, resumes or stops recording done by
 * VoiceService, with a clock that counts recorded seconds. The fragment and the service talk
 * through Handler messages. Clicks send START_RECORD, STOP_RECORD or UPDATE_STATE to
 * VoiceService.mMyServiceHandler, and messages arriving on mUiHandler update mIsRecording, the
 * icon, the clock and the saving dialog. A Timer held in static fields advances the clock once a
 * second. A pair of fade animations blinks the clock while a running service is paused, and an
 * interstitial ad loaded with the view may show when recording starts or stops.
 */
package callrecorder.aes.com.callrecorder.voice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrono.aesadsnetwork.AdMobInterstitialHelper;
import com.multimedia.acr.callrecorder.R;

import java.util.Timer;
import java.util.TimerTask;

public class RecordFragment extends Fragment implements MediaRecorder.OnErrorListener,
        MediaRecorder.OnInfoListener{

    private static final String TAG = RecordFragment.class.getSimpleName();
    /**
     * Message codes used in both directions: UPDATE_STATE, START_RECORD and STOP_RECORD are sent
     * to the service, while mUiHandler handles UPDATE_STATE, START_RECORD_SUCCESS,
     * PAUSE_RECORD_SUCCESS, STOP_RECORD and DISMISS_DIALOG.
     */
    public static final int    UPDATE_STATE           = 10;
    public static final int    START_RECORD           = 11;
    public static final int    PAUSE_RECORD           = 12;
    public static final int    STOP_RECORD            = 13;
    public static final int    START_RECORD_SUCCESS   = 14;
    public static final int    PAUSE_RECORD_SUCCESS   = 15;
    public static final int    DISMISS_DIALOG       = 16;
    /**
     * Static, so the next initTimerTask call cancels whatever timer was last created, even by
     * another fragment instance.
     */
    private static Timer mTimer                     = null;
    private static TimerTask mTimerTask             = null;
    private TextView mTvRuntime                     = null;
    /**
     * Seconds shown on the clock; incremented on the timer thread and read on the UI thread.
     */
    private int mRecordTime                         = 0;
    private ImageView mIvStartPause                 = null;
    private ImageView mIvSave                       = null;
    private boolean mIsRecording;

    /**
     * Set at the end of onCreateView, so getInstance returns null until a view has been created.
     */
    private static RecordFragment mInstance = null;
    /**
     * Public and static so it can be posted to without a fragment reference; replaced on each
     * onCreateView.
     */
    public static Handler mUiHandler                = null;

    private Animation mFadeOutAnim;
    private Animation mFadeInAnim;
    private ProgressDialog mProgressDialog;
    /**
     * Set by a play/pause click and cleared by the next message mUiHandler handles, of any code,
     * so further clicks are ignored until a reply arrives.
     */
    private boolean mBtnClicked = false;

    private AdMobInterstitialHelper adMobFull = null;

    public static RecordFragment getInstance() {
        return mInstance;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Loaded here so the ad may already be ready when the START_RECORD_SUCCESS or STOP_RECORD
        // cases call show.
        adMobFull = new AdMobInterstitialHelper(getActivity(), false);
        adMobFull.load();
        super.onViewCreated(view, savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record, null);
        mTvRuntime = (TextView) view.findViewById(R.id.runtime);
        mIvStartPause = (ImageView) view.findViewById(R.id.play_pause);
        mIvSave = (ImageView) view.findViewById(R.id.save);
        mIsRecording = false;
        mIvSave.setVisibility(View.GONE);
        mIvStartPause.setOnClickListener(mPlayPauseListener);
        mIvSave.setOnClickListener(mSaveListener);

        initTimerTask();
        initAnimation();

        mUiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                mBtnClicked = false;
                Log.d(TAG, "handleMessage mBtnClicked = " + mBtnClicked);
                switch (msg.what) {
                    case UPDATE_STATE:
                        try {
                            // The elapsed seconds come as the message object and the recording
                            // state as arg1 == 1; if parsing fails, the catch below is reached
                            // before any state or view has changed.
                            mRecordTime = Integer.parseInt(msg.obj.toString());
                            mIsRecording = msg.arg1 == 1;
                            mTvRuntime.setText(getDisplayTime(mRecordTime));
                            if (mIsRecording) {
                                // Recreating the timer decrements mRecordTime and the immediate
                                // first tick restores it, so the clock resumes from the reported
                                // value.
                                initTimerTask();
                                mIvStartPause.setImageResource(R.drawable.save);
                                mTimer.schedule(mTimerTask, 0, 1000);
                            } else {
                                mIvStartPause.setImageResource(R.drawable.play);
                                mTvRuntime.setText("00:00:00");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d(TAG, msg.obj.toString());
                        }
                        break;
                    case START_RECORD_SUCCESS:
                        initTimerTask();
                        mIsRecording = true;
                        mIvStartPause.setImageResource(R.drawable.save);
                        long l_time = System.currentTimeMillis();
                        if (adMobFull != null) {
                            //show the ad only when the current millisecond count is even
                            if (l_time % 2 == 0) {
                                adMobFull.show();
                            }
                        }
                        mTimer.schedule(mTimerTask, 0, 1000);
                        break;
                    case PAUSE_RECORD_SUCCESS:
                        mIsRecording = false;
                        mIvStartPause.setImageResource(R.drawable.play);
                        // A cancelled Timer cannot schedule again; each schedule call in this
                        // class is preceded by initTimerTask, which makes a new one.
                        mTimer.cancel();
                        // Starts the fade loop from initAnimation, blinking the frozen time while
                        // paused.
                        mTvRuntime.startAnimation(mFadeOutAnim);
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        break;
                    case STOP_RECORD:
                        // Repeats the reset done by the stop click, so the screen ends idle even
                        // when the stop did not start from this fragment.
                        mRecordTime = 0;
                        mIsRecording = false;
                        mIvStartPause.setImageResource(R.drawable.play);
                        mIvSave.setVisibility(View.GONE);
                        mFadeOutAnim.cancel();
                        mTimer.cancel();
                        mTvRuntime.setText("00:00:00");
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        //show ad on saving file
                        long currentTime = System.currentTimeMillis();
                        if (adMobFull != null) {
                            //show the ad only when the current millisecond count is even
                            if (currentTime % 2 == 0) {
                                adMobFull.show();
                            }
                        }
                        break;
                    case DISMISS_DIALOG:
                        if(mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        break;
                }
            }
        };

        // Asks the service for its state, so a recreated view can restore its clock and icon from
        // an UPDATE_STATE reply handled above.
        if (VoiceService.mMyServiceHandler != null) {
            Message msg = new Message();
            msg.what = UPDATE_STATE;
            VoiceService.mMyServiceHandler.sendMessage(msg);
        }

        // Not cancelable, so it stays until a PAUSE_RECORD_SUCCESS, STOP_RECORD or DISMISS_DIALOG
        // message or onDestroy dismisses it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.saving));

        mInstance = this;

        return view;
    }

    /**
     * Sends the same state request as onCreateView, for callers holding the fragment; it does
     * nothing while the service handler is null.
     */
    public void updateRecordState() {
        if (VoiceService.mMyServiceHandler != null) {
            Message msg = new Message();
            msg.what = UPDATE_STATE;
            VoiceService.mMyServiceHandler.sendMessage(msg);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager marks its first page visible before the fragment is attached.
        if(isVisibleToUser && getActivity() != null) {
            View view = this.getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) this.getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                        InputMethodManager.RESULT_UNCHANGED_SHOWN);
            }
        }
    }

    /**
     * Each 500 ms animation starts the other when it ends, as long as recording is off and the
     * service runs, giving a one-second blink cycle. The cycle stops once either condition fails.
     */
    private void initAnimation() {
        mFadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        mFadeOutAnim.setDuration(500);
        mFadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!mIsRecording && VoiceService.mIsServiceRunning) {
                    mTvRuntime.startAnimation(mFadeInAnim);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mFadeInAnim = new AlphaAnimation(0.0f, 1.0f);
        mFadeInAnim.setDuration(500);
        mFadeInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!mIsRecording && VoiceService.mIsServiceRunning) {
                    mTvRuntime.startAnimation(mFadeOutAnim);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Cancels the previous timer and task and builds new ones; callers still have to schedule the
     * task. The decrement offsets the first tick, which runs at once with delay 0: with
     * mRecordTime 5 it becomes 4, and the tick makes it 5 and shows 00:00:05.
     */
    private void initTimerTask() {
        mRecordTime--;
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                ++mRecordTime;
                // The task runs on the Timer's own thread, so the text change is posted to the UI
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTvRuntime.setText(getDisplayTime(mRecordTime));
                    }
                });
            }
        };
    }

    @Override
    public void onDestroy() {
        // Stops the ticks so no task keeps posting clock updates after the fragment is gone.
        mTimer.cancel();
        mProgressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // Both recorder callbacks clear the recording flag; onError also releases the recorder
        // passed in.
        mIsRecording = false;
        mr.release();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        mIsRecording = false;
    }

    /**
     * Splits seconds into hours, minutes and seconds. For example, 3725 gives 1, 2 and 5,
     * formatted as 01:02:05; hours are not capped at 24.
     */
    private String getDisplayTime(int seconds) {
        int hour = seconds / 3600;
        int minute = seconds % 3600 / 60;
        int second = seconds % 60;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    private View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "mPlayPauseListener mBtnClicked = " + mBtnClicked);
            if (!mBtnClicked) {
                mBtnClicked = true;
                // While recording, a click stops and saves through the service. It resets the
                // screen at once and shows the saving dialog until a reply dismisses it.
                if (mIsRecording) {
                    mProgressDialog.show();
                    mRecordTime = 0;
                    mIsRecording = false;
                    mIvStartPause.setImageResource(R.drawable.play);
                    mIvSave.setVisibility(View.GONE);
                    mTvRuntime.setText("00:00:00");
                    mFadeOutAnim.cancel();
                    mTimer.cancel();
                    if (VoiceService.mMyServiceHandler != null) {
                        Message msg = new Message();
                        msg.what = STOP_RECORD;
                        VoiceService.mMyServiceHandler.sendMessage(msg);
                    }
                } else if (!VoiceService.mIsServiceRunning) {
                    mRecordTime = 0;

                    Intent i = new Intent(getContext(), VoiceService.class);
                    getActivity().startService(i);

                } else if (VoiceService.mMyServiceHandler != null) {
                    // The service runs but is paused: resume it.
                    Message msg = new Message();
                    msg.what = START_RECORD;
                    VoiceService.mMyServiceHandler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Runs the same stop-and-save sequence as the recording branch of the play/pause click, but
     * has no mBtnClicked check.
     */
    private View.OnClickListener mSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mProgressDialog.show();
            mRecordTime = 0;
            mIsRecording = false;
            mIvStartPause.setImageResource(R.drawable.play);
            mIvSave.setVisibility(View.GONE);
            mTvRuntime.setText("00:00:00");
            mFadeOutAnim.cancel();
            mTimer.cancel();
            if (VoiceService.mMyServiceHandler != null) {
                Message msg = new Message();
                msg.what = STOP_RECORD;
                VoiceService.mMyServiceHandler.sendMessage(msg);
            }
        }
    };
}
