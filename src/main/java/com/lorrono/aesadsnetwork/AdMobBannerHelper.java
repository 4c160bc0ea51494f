package com.lorrono.aesadsnetwork;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorrono.aesadsnetwork.b.AdmobIdFetcher;

/**
 * Shows an AdMob banner in adParent with the id AdmobIdFetcher stored, or hides adParent when ads
 * are off or no id is stored yet.
 */
public class AdMobBannerHelper {
    private final Activity mActivity;
    private final View mAdParent;

    public AdMobBannerHelper(Activity activity, View adParent) {
        mActivity = activity;
        mAdParent = adParent;
    }

    public void loadBanner() {
        String admobId = getAdmobId(mActivity);
        // A null id means either ads are off or no id is stored yet; both hide the parent so it
        // takes no space.
        if (admobId == null) {
            mAdParent.setVisibility(View.GONE);
            return;
        }
        AdView adView = new AdView(mActivity);
        adView.setAdUnitId(admobId);
        ((ViewGroup) mAdParent).addView(adView);
        mAdParent.setVisibility(View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * The AdMob id AdmobIdFetcher stored, or null when none is stored or ads are not on.
     */
    static String getAdmobId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AdmobAsyncTask", Context.MODE_PRIVATE);
        // A missing enable flag reads as 0. Any value other than STATE_ON returns null, even when
        // an id is stored.
        if (prefs.getInt(AdmobIdFetcher.KEY_ADMOB_ENABLE, 0) != AdmobIdFetcher.STATE_ON) return null;
        return prefs.getString(AdmobIdFetcher.KEY_ADMOB_ID, null);
    }
}
