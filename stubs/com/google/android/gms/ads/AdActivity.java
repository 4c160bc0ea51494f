package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for AdMob's full-screen ad screen (an ad service, not served by any registry): shows
 * the ad unit id; back closes it.
 */
public class AdActivity extends Activity {
    static final String EXTRA_AD_UNIT_ID = "adUnitId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("Ad " + getIntent().getStringExtra(EXTRA_AD_UNIT_ID));
        setContentView(view);
    }
}
