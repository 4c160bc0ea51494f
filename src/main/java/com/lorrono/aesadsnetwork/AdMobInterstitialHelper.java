package com.lorrono.aesadsnetwork;

import android.app.Activity;

public class AdMobInterstitialHelper {

    public AdMobInterstitialHelper(Activity activity, boolean showWhenLoaded) {
    }

    public void load() {
    }

    public void show() {
    }
}
