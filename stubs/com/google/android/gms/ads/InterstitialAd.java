package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for AdMob's full-screen ad (an ad service, not served by any registry): with no ad
 * service to ask, a load is ready on the next pass of the main thread, and show opens AdActivity
 * once per load.
 */
public class InterstitialAd {
    private final Context mContext;
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * A missing ad unit id still loads here; the real InterstitialAd throws.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                if (mAdListener != null) mAdListener.onAdLoaded();
            }
        });
    }

    /** Does nothing until a load is ready. */
    public void show() {
        if (!mLoaded) return;
        mLoaded = false;
        mContext.startActivity(new Intent(mContext, AdActivity.class)
                .putExtra(AdActivity.EXTRA_AD_UNIT_ID, mAdUnitId));
    }
}
