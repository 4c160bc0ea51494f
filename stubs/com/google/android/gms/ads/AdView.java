package com.google.android.gms.ads;

import android.content.Context;
import android.widget.TextView;

/**
 * Stand-in for AdMob's banner view (an ad service, not served by any registry): with no ad service
 * to ask, the banner shows its ad unit id.
 */
public class AdView extends TextView {
    private String mAdUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void loadAd(AdRequest request) {
        // With no unit id this shows "Ad null"; the real AdView throws when the ad unit id is
        // unset.
        setText("Ad " + mAdUnitId);
    }
}
