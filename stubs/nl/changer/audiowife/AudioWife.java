// Stand-in for the audio player library AudioWife: a small shared player over
// android.media.MediaPlayer that drives a play view, a pause view, a seek bar and two time texts.
package nl.changer.audiowife;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * One player for the whole app. {@link #init} loads a file and the setters bind the controls;
 * every call returns this player so the calls chain.
 */
public class AudioWife {

    /** How often the seek bar and the runtime text follow playback. */
    private static final int UPDATE_INTERVAL_MS = 200;

    private static AudioWife sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private MediaPlayer mPlayer;
    private View mPlayView;
    private View mPauseView;
    private SeekBar mSeekBar;
    private TextView mRuntimeView;

    private final Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null && mPlayer.isPlaying()) {
                showPosition(mPlayer.getCurrentPosition());
                mHandler.postDelayed(this, UPDATE_INTERVAL_MS);
            }
        }
    };

    private AudioWife() {
    }

    public static synchronized AudioWife getInstance() {
        if (sInstance == null) {
            sInstance = new AudioWife();
        }
        return sInstance;
    }

    /**
     * Releases any previous file and prepares the one at uri. When it cannot be prepared the
     * player stays idle and the controls do nothing.
     */
    public AudioWife init(Context context, Uri uri) {
        release();
        mPlayer = MediaPlayer.create(context, uri);
        if (mPlayer != null) {
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mHandler.removeCallbacks(mUpdater);
                    showPlaying(false);
                    showPosition(0);
                }
            });
        }
        return this;
    }

    /** A click on this view starts playback; it is shown while not playing. */
    public AudioWife setPlayView(View view) {
        mPlayView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        showPlaying(isPlaying());
        return this;
    }

    /** A click on this view pauses playback; it is shown while playing. */
    public AudioWife setPauseView(View view) {
        mPauseView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
            }
        });
        showPlaying(isPlaying());
        return this;
    }

    /** The seek bar spans the duration in ms, follows playback, and moving it seeks. */
    public AudioWife setSeekBar(SeekBar seekBar) {
        mSeekBar = seekBar;
        seekBar.setMax(getDuration());
        seekBar.setProgress(getPosition());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && mPlayer != null) {
                    mPlayer.seekTo(progress);
                    if (mRuntimeView != null) {
                        mRuntimeView.setText(formatTime(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        return this;
    }

    /** Shows the playback position as m:ss. */
    public AudioWife setRuntimeView(TextView view) {
        mRuntimeView = view;
        view.setText(formatTime(getPosition()));
        return this;
    }

    /** Shows the duration as m:ss. */
    public AudioWife setTotalTimeView(TextView view) {
        view.setText(formatTime(getDuration()));
        return this;
    }

    public void play() {
        if (mPlayer != null && !mPlayer.isPlaying()) {
            mPlayer.start();
            showPlaying(true);
            mHandler.removeCallbacks(mUpdater);
            mHandler.post(mUpdater);
        }
    }

    public void pause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            mHandler.removeCallbacks(mUpdater);
            showPlaying(false);
            showPosition(mPlayer.getCurrentPosition());
        }
    }

    /** Stops the updates and frees the MediaPlayer; the player is idle until the next init. */
    public void release() {
        mHandler.removeCallbacks(mUpdater);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    private int getDuration() {
        return mPlayer != null ? mPlayer.getDuration() : 0;
    }

    private int getPosition() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
    }

    private void showPlaying(boolean playing) {
        if (mPlayView != null) {
            mPlayView.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (mPauseView != null) {
            mPauseView.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void showPosition(int positionMs) {
        if (mSeekBar != null) {
            mSeekBar.setProgress(positionMs);
        }
        if (mRuntimeView != null) {
            mRuntimeView.setText(formatTime(positionMs));
        }
    }

    private static String formatTime(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
