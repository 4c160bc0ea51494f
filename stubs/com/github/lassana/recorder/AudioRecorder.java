// Stand-in for the pausable recorder library: each start or resume records a segment with
// MediaRecorder, and each pause appends that segment to the target file.
package com.github.lassana.recorder;

import android.content.Context;
import android.media.MediaRecorder;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A recorder that can be paused and resumed into one target file. Every start or resume records
 * a new segment into a temporary file in the cache folder; every pause stops it and appends it to
 * the target, so the target is a whole file after each pause. Callbacks run synchronously on the
 * calling thread.
 */
public class AudioRecorder {
    /** Size of the "#!AMR\n" header that starts every raw AMR file. */
    private static final int AMR_HEADER_SIZE = 6;

    /** Recording settings. */
    public enum MediaRecorderConfig {
        /** Microphone input; the output format and encoder follow the target's extension. */
        DEFAULT(MediaRecorder.AudioSource.MIC);

        final int audioSource;

        MediaRecorderConfig(int audioSource) {
            this.audioSource = audioSource;
        }
    }

    /** Results of a start or resume. */
    public interface OnStartListener {
        void onStarted();

        void onException(Exception e);
    }

    /** Results of a pause; {@code path} is the target file, whole at that point. */
    public interface OnPauseListener {
        void onPaused(String path);

        void onException(Exception e);
    }

    private final File cacheDir;
    private final String path;
    private final MediaRecorderConfig config;
    private MediaRecorder recorder;
    private File segment;

    AudioRecorder(Context context, String path, MediaRecorderConfig config) {
        this.cacheDir = context.getCacheDir();
        this.path = path;
        this.config = config;
    }

    /** Starts or resumes recording: a new segment goes into a temporary file. */
    public void start(OnStartListener listener) {
        try {
            segment = File.createTempFile("segment", extension(), cacheDir);
            recorder = new MediaRecorder();
            recorder.setAudioSource(config.audioSource);
            if (isAmr()) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            } else if (path.endsWith(".mp4")) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            } else {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            recorder.setOutputFile(segment.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            if (segment != null) {
                segment.delete();
                segment = null;
            }
            listener.onException(e);
            return;
        }
        listener.onStarted();
    }

    /** Pauses: stops the current segment and appends it to the target; an empty one is dropped. */
    public void pause(OnPauseListener listener) {
        Exception error = null;
        try {
            if (recorder != null) {
                try {
                    recorder.stop();
                } finally {
                    recorder.release();
                    recorder = null;
                }
            }
            if (segment != null && segment.length() > 0) {
                append(segment);
            }
        } catch (Exception e) {
            error = e;
        }
        if (segment != null) {
            segment.delete();
            segment = null;
        }
        if (error != null) {
            listener.onException(error);
        } else {
            listener.onPaused(path);
        }
    }

    /** Adds the segment to the end of the target; an empty or missing target becomes the segment. */
    private void append(File part) throws IOException {
        File target = new File(path);
        if (target.length() == 0) {
            copy(part, 0, target, false);
        } else if (isAmr()) {
            copy(part, AMR_HEADER_SIZE, target, true);
        } else {
            Movie first = MovieCreator.build(target.getAbsolutePath());
            Movie second = MovieCreator.build(part.getAbsolutePath());
            File merged = File.createTempFile("merged", extension(), cacheDir);
            try {
                Movie joined = new Movie();
                joined.addTrack(new AppendTrack(audioTrack(first), audioTrack(second)));
                Container container = new DefaultMp4Builder().build(joined);
                FileOutputStream out = new FileOutputStream(merged);
                try {
                    container.writeContainer(out.getChannel());
                } finally {
                    out.close();
                }
            } finally {
                // Closing the tracks releases the files they were read from.
                for (Track track : first.getTracks()) {
                    track.close();
                }
                for (Track track : second.getTracks()) {
                    track.close();
                }
            }
            // Written to a temporary file first, since the target is read while the result is made.
            copy(merged, 0, target, false);
            merged.delete();
        }
    }

    private static Track audioTrack(Movie movie) throws IOException {
        for (Track track : movie.getTracks()) {
            if ("soun".equals(track.getHandler())) {
                return track;
            }
        }
        throw new IOException("No audio track");
    }

    /** Copies {@code from}, less its first {@code skip} bytes, to {@code to}. */
    private static void copy(File from, long skip, File to, boolean append) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to, append);
            try {
                in.skip(skip);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private boolean isAmr() {
        return path.endsWith(".amr");
    }

    /** The target's extension, used for the temporary files. */
    private String extension() {
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf(File.separatorChar) ? path.substring(dot) : ".3gp";
    }
}
