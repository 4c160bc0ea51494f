package com.lorrono.aesadsnetwork;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads and shows an AdMob full-screen ad with the id AdmobIdFetcher stored; does nothing when ads
 * are off or no id is stored yet.
 */
public class AdMobInterstitialHelper {
    private final Activity mActivity;
    private final boolean mShowWhenLoaded;
    private InterstitialAd mInterstitialAd;

    public AdMobInterstitialHelper(Activity activity, boolean showWhenLoaded) {
        mActivity = activity;
        mShowWhenLoaded = showWhenLoaded;
    }

    public void load() {
        String admobId = AdMobBannerHelper.getAdmobId(mActivity);
        // With no id, mInterstitialAd stays null and show() does nothing.
        if (admobId == null) return;
        // Each load() replaces the previous ad object.
        mInterstitialAd = new InterstitialAd(mActivity);
        mInterstitialAd.setAdUnitId(admobId);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Without showWhenLoaded, the caller has to call show() itself later.
                if (mShowWhenLoaded) show();
            }
        });
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /** Shows the ad once it has loaded. */
    public void show() {
        if (mInterstitialAd != null) mInterstitialAd.show();
    }
}
