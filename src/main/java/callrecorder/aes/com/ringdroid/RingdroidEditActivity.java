package callrecorder.aes.com.ringdroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import callrecorder.aes.com.callrecorder.model.RecFileData;
import callrecorder.aes.com.callrecorder.storage.RecordPreferences;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.multimedia.acr.callrecorder.R;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a recording between a start and an end marker and saves the cut beside it with its own
 * record. 3gp and mp4 files are cut by their samples, raw AMR files by their 20 ms frames; a
 * sample or frame is kept when it starts between the two times.
 */
public class RingdroidEditActivity extends AppCompatActivity implements MarkerView.MarkerListener {

    /** RecordDetailActivity and ListVoiceFragment act on an OK result for this request code. */
    public static final int REQUEST_EDIT = 122;

    private static final String AMR_HEADER = "#!AMR\n";
    private static final int AMR_FRAME_MS = 20;
    /** Bytes of an AMR-NB frame, its header byte included, by the mode in that header. */
    private static final int[] AMR_FRAME_SIZES = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};

    private File mFile;
    private long mDurationMs;
    private long mStartMs;
    private long mEndMs;

    private View mTrack;
    private MarkerView mStartMarker;
    private MarkerView mEndMarker;
    private TextView mTvStart;
    private TextView mTvEnd;
    private TextView mTvLength;
    private Button mBtnPlay;

    private float mTouchStartX;
    private long mTouchStartMs;
    private int mTrackWidth;

    private MediaPlayer mPlayer;
    private Handler mHandler = new Handler();

    /**
     * Opens the editor on the file; the caller gets RESULT_OK for REQUEST_EDIT once a cut is
     * saved.
     */
    public static void startEdit(Activity activity, File file) {
        Intent intent = new Intent(activity, RingdroidEditActivity.class);
        intent.setData(Uri.fromFile(file));
        activity.startActivityForResult(intent, REQUEST_EDIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringdroid_edit);

        mTrack = findViewById(R.id.track);
        mStartMarker = (MarkerView) findViewById(R.id.start_marker);
        mEndMarker = (MarkerView) findViewById(R.id.end_marker);
        mTvStart = (TextView) findViewById(R.id.start_time);
        mTvEnd = (TextView) findViewById(R.id.end_time);
        mTvLength = (TextView) findViewById(R.id.length_time);
        mBtnPlay = (Button) findViewById(R.id.play);

        mFile = new File(getIntent().getData().getPath());
        mDurationMs = readDuration(mFile);
        if (mDurationMs <= 0) {
            Toast.makeText(this, getString(R.string.cut_unreadable), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mEndMs = mDurationMs;

        // MarkerView calls its listener on touches without a null check.
        mStartMarker.setListener(this);
        mEndMarker.setListener(this);
        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlay();
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlaying();
                new SaveTask().execute();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        updateDisplay();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopPlaying();
    }

    /* ----------------------- MARKERS ---------------------- */

    @Override
    public void onMarkerFocused(MarkerView v) {
        // Both markers are always in view.
    }

    @Override
    public void onMarkerTouchStarted(MarkerView marker, float x) {
        mTouchStartX = x;
        mTouchStartMs = marker == mStartMarker ? mStartMs : mEndMs;
    }

    @Override
    public void onMarkerTouchMoved(MarkerView marker, float x) {
        setMarkerTime(marker, mTouchStartMs + pixelsToMs(x - mTouchStartX));
    }

    @Override
    public void onMarkerTouchEnded(MarkerView marker) {
        // Each move has already placed the marker.
    }

    @Override
    public void onMarkerKeyLeft(MarkerView marker, int stepSize) {
        setMarkerTime(marker, (marker == mStartMarker ? mStartMs : mEndMs) - pixelsToMs(stepSize));
    }

    @Override
    public void onMarkerKeyRight(MarkerView marker, int stepSize) {
        setMarkerTime(marker, (marker == mStartMarker ? mStartMs : mEndMs) + pixelsToMs(stepSize));
    }

    @Override
    public void onMarkerCenterPressed(MarkerView marker) {
        onPlay();
    }

    @Override
    public void onMarkersDrawn() {
        // The track's width is known once it is drawn: place the markers on it then.
        if (mTrackWidth != trackWidth()) {
            mTrackWidth = trackWidth();
            updateDisplay();
        }
    }

    @Override
    public void onKeyReleased() {
        // Each key press has already placed the marker.
    }

    /** The width the whole recording spans; the track's padding leaves room for half a marker. */
    private int trackWidth() {
        return mTrack.getWidth() - mTrack.getPaddingLeft() - mTrack.getPaddingRight();
    }

    private long pixelsToMs(float pixels) {
        return trackWidth() <= 0 ? 0 : (long) (pixels * mDurationMs / trackWidth());
    }

    /** Moves a marker to the time, within the file, and the start never past the end. */
    private void setMarkerTime(MarkerView marker, long ms) {
        if (marker == mStartMarker) {
            mStartMs = Math.max(0, Math.min(ms, mEndMs));
        } else {
            mEndMs = Math.min(mDurationMs, Math.max(ms, mStartMs));
        }
        updateDisplay();
    }

    private void updateDisplay() {
        int width = Math.max(trackWidth(), 0);
        mStartMarker.setTranslationX(width * mStartMs / mDurationMs - mStartMarker.getWidth() / 2f);
        mEndMarker.setTranslationX(width * mEndMs / mDurationMs - mEndMarker.getWidth() / 2f);
        mTvStart.setText(getString(R.string.cut_start, formatTime(mStartMs)));
        mTvEnd.setText(getString(R.string.cut_end, formatTime(mEndMs)));
        mTvLength.setText(getString(R.string.cut_length, formatTime(mEndMs - mStartMs)));
    }

    /** For example 83450 ms gives 1:23.45. */
    private static String formatTime(long ms) {
        return String.format("%d:%02d.%02d", ms / 60000, ms / 1000 % 60, ms % 1000 / 10);
    }

    /* ----------------------- PLAY ---------------------- */

    /** Plays the chosen part, or stops it when it is playing. */
    private void onPlay() {
        if (mPlayer != null) {
            stopPlaying();
            return;
        }
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(mFile.getAbsolutePath());
            mPlayer.prepare();
            mPlayer.seekTo((int) mStartMs);
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            stopPlaying();
            Toast.makeText(this, getString(R.string.cut_unreadable), Toast.LENGTH_SHORT).show();
            return;
        }
        mHandler.postDelayed(mStopPlaying, mEndMs - mStartMs);
        mBtnPlay.setText(R.string.cut_stop);
    }

    private final Runnable mStopPlaying = new Runnable() {
        @Override
        public void run() {
            stopPlaying();
        }
    };

    private void stopPlaying() {
        mHandler.removeCallbacks(mStopPlaying);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mBtnPlay.setText(R.string.cut_play);
    }

    /* ----------------------- CUT ---------------------- */

    private static boolean isAmr(File file) {
        return file.getName().toLowerCase().endsWith(".amr");
    }

    /** The length of the recording in ms, or 0 when it cannot be read. */
    private static long readDuration(File file) {
        try {
            if (isAmr(file)) {
                return (long) copyAmrFrames(file, null, 0, 0) * AMR_FRAME_MS;
            }
            if (!isWholeIsoFile(file)) {
                return 0;
            }
            DataSource source = new FileDataSourceImpl(file);
            try {
                long duration = 0;
                for (Track track : MovieCreator.build(source).getTracks()) {
                    duration = Math.max(duration, track.getDuration() * 1000 / track.getTrackMetaData().getTimescale());
                }
                return duration;
            } finally {
                source.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Whether the file's top level boxes fill it exactly and hold a movie box. isoparser reads on
     * for ever past the end of a file whose boxes run over it.
     */
    private static boolean isWholeIsoFile(File file) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            boolean hasMovieBox = false;
            long pos = 0;
            while (pos + 8 <= in.length()) {
                in.seek(pos);
                long size = in.readInt() & 0xFFFFFFFFL;
                byte[] type = new byte[4];
                in.readFully(type);
                // Size 1: a 64-bit size follows; size 0: the box runs to the end of the file.
                if (size == 1) {
                    size = in.readLong();
                } else if (size == 0) {
                    size = in.length() - pos;
                }
                if (size < 8 || pos + size > in.length()) {
                    return false;
                }
                hasMovieBox |= "moov".equals(new String(type, "US-ASCII"));
                pos += size;
            }
            return hasMovieBox && pos == in.length();
        } finally {
            in.close();
        }
    }

    /**
     * Reads a raw AMR-NB file frame by frame and writes its header and the frames that start from
     * startMs up to endMs to out (nothing when out is null). Returns the number of frames.
     */
    private static int copyAmrFrames(File file, OutputStream out, long startMs, long endMs) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            byte[] frame = new byte[AMR_FRAME_SIZES[7]];
            in.readFully(frame, 0, AMR_HEADER.length());
            if (!AMR_HEADER.equals(new String(frame, 0, AMR_HEADER.length(), "US-ASCII"))) {
                throw new IOException("No AMR header in " + file);
            }
            if (out != null) {
                out.write(frame, 0, AMR_HEADER.length());
            }
            int count = 0;
            int first;
            while ((first = in.read()) != -1) {
                // The frame's mode is in bits 3 to 6 of its first byte.
                int size = AMR_FRAME_SIZES[(first >> 3) & 0x0F];
                frame[0] = (byte) first;
                in.readFully(frame, 1, size - 1);
                long timeMs = (long) count * AMR_FRAME_MS;
                if (out != null && timeMs >= startMs && timeMs < endMs) {
                    out.write(frame, 0, size);
                }
                count++;
            }
            return count;
        } finally {
            in.close();
        }
    }

    private static void cutMp4(File file, File cut, long startMs, long endMs) throws IOException {
        DataSource source = new FileDataSourceImpl(file);
        try {
            Movie movie = MovieCreator.build(source);
            List<Track> tracks = movie.getTracks();
            movie.setTracks(new ArrayList<Track>());
            for (Track track : tracks) {
                long timescale = track.getTrackMetaData().getTimescale();
                long[] durations = track.getSampleDurations();
                long time = 0;
                int from = 0;
                int to = 0;
                for (int i = 0; i < durations.length; i++) {
                    long timeMs = time * 1000 / timescale;
                    if (timeMs < startMs) {
                        from = i + 1;
                    }
                    if (timeMs < endMs) {
                        to = i + 1;
                    }
                    time += durations[i];
                }
                movie.addTrack(new CroppedTrack(track, from, to));
            }
            Container container = new DefaultMp4Builder().build(movie);
            FileOutputStream out = new FileOutputStream(cut);
            try {
                container.writeContainer(out.getChannel());
            } finally {
                out.close();
            }
        } finally {
            source.close();
        }
    }

    /**
     * Gives the cut a record like the original's: the same number, call type and start time, its
     * own file name, size and duration.
     */
    private void saveRecord(File cut) {
        RecFileData data = RecordPreferences.getInstance().getData(mFile.getAbsolutePath());
        if (data == null) {
            data = new RecFileData();
            data.timestamp = String.valueOf(System.currentTimeMillis());
        }
        // The duration in whole seconds; durationLoaded false lets the lists measure it.
        data.duration = String.valueOf((mEndMs - mStartMs) / 1000);
        data.durationLoaded = false;
        data.fileName = cut.getName();
        data.length = (int) cut.length();
        data.cloudSynced = false;
        RecordPreferences.getInstance().saveData(data, cut.getAbsolutePath());
    }

    /** Writes the cut in the background, then saves its record and finishes with RESULT_OK. */
    private class SaveTask extends AsyncTask<Void, Void, File> {
        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(RingdroidEditActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getString(R.string.saving));
            mProgressDialog.show();
        }

        @Override
        protected File doInBackground(Void... params) {
            String name = mFile.getName();
            int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
            File cut = null;
            try {
                // The cut keeps the original's name, and with it the "chnl" tag that puts a call
                // record in the call lists.
                cut = File.createTempFile(name.substring(0, dot) + "_cut", name.substring(dot), mFile.getParentFile());
                if (isAmr(mFile)) {
                    OutputStream out = new FileOutputStream(cut);
                    try {
                        copyAmrFrames(mFile, out, mStartMs, mEndMs);
                    } finally {
                        out.close();
                    }
                } else {
                    cutMp4(mFile, cut, mStartMs, mEndMs);
                }
                return cut;
            } catch (Exception e) {
                e.printStackTrace();
                if (cut != null) {
                    cut.delete();
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(File cut) {
            mProgressDialog.dismiss();
            if (cut == null) {
                Toast.makeText(RingdroidEditActivity.this, getString(R.string.unable_to_save), Toast.LENGTH_SHORT).show();
                return;
            }
            saveRecord(cut);
            setResult(RESULT_OK);
            finish();
        }
    }
}
