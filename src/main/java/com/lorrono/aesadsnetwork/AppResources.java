package com.lorrono.aesadsnetwork;

import com.multimedia.acr.callrecorder.R;

/**
 * The app's resources that the ads module shows.
 */
public class AppResources {

    /**
     * The app's R ids that the module uses, gathered in one place.
     */
    public static class DrawableRes {
        public static final int default_app = R.drawable.default_app;
    }

    public static class StringRes {
        public static final int new_app = R.string.new_app;
    }
}
