package com.lorrono.aesadsnetwork;

import android.app.Activity;
import android.view.View;

public class AdMobBannerHelper {

    public AdMobBannerHelper(Activity activity, View adParent) {
    }

    public void loadBanner() {
    }
}
