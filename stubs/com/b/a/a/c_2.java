// Stand-in for the pausable recorder library: the builder of its recorder (com.b.a.a.b_2),
// with only the calls VoiceService makes.
package com.b.a.a;

import android.content.Context;

/**
 * Builds a {@link b_2} recorder: {@code c_2.a(context).a(path).a(config).a().b()}.
 */
public class c_2 {
    private final Context context;
    private String path;
    private b_2.a_2 config;

    private c_2(Context context) {
        this.context = context;
    }

    /** Starts a builder; the context gives the folder for the temporary segment files. */
    public static c_2 a(Context context) {
        return new c_2(context);
    }

    /** The target file; its extension chooses the output format. */
    public c_2 a(String path) {
        this.path = path;
        return this;
    }

    /** The recording settings. */
    public c_2 a(b_2.a_2 config) {
        this.config = config;
        return this;
    }

    /** Keeps the remaining settings at their defaults; there is nothing more to set here. */
    public c_2 a() {
        return this;
    }

    /** Creates the recorder; nothing is recorded until it is started. */
    public b_2 b() {
        return new b_2(context, path, config);
    }
}
