// Stand-in for the pausable recorder library: the builder of its recorder (AudioRecorder),
// with only the calls VoiceService makes.
package com.github.lassana.recorder;

import android.content.Context;

/**
 * Builds an {@link AudioRecorder}:
 * {@code AudioRecorderBuilder.with(context).fileName(path).config(config).loggable().build()}.
 */
public class AudioRecorderBuilder {
    private final Context context;
    private String path;
    private AudioRecorder.MediaRecorderConfig config;

    private AudioRecorderBuilder(Context context) {
        this.context = context;
    }

    /** Starts a builder; the context gives the folder for the temporary segment files. */
    public static AudioRecorderBuilder with(Context context) {
        return new AudioRecorderBuilder(context);
    }

    /** The target file; its extension chooses the output format. */
    public AudioRecorderBuilder fileName(String path) {
        this.path = path;
        return this;
    }

    /** The recording settings. */
    public AudioRecorderBuilder config(AudioRecorder.MediaRecorderConfig config) {
        this.config = config;
        return this;
    }

    /** Asks the recorder to log its steps; the stand-in logs nothing. */
    public AudioRecorderBuilder loggable() {
        return this;
    }

    /** Creates the recorder; nothing is recorded until it is started. */
    public AudioRecorder build() {
        return new AudioRecorder(context, path, config);
    }
}
