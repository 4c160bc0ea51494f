package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's ad listener (an ad service, not served by any registry).
 */
public abstract class AdListener {

    /** The ad is ready to show. */
    public void onAdLoaded() {
    }
}
