package com.lorrono.aesadsnetwork.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrono.aesadsnetwork.a.AppInfo;
import com.lorrono.aesadsnetwork.b.NativeAppFetcher;
import com.lorrono.aesadsnetwork.c.AdUtils;

/**
 * The daily alarm: a notification ad for the app NativeAppFetcher finds. A tap on that notification
 * comes back here and opens the app's store page.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The notification's tap intent carries this action and the package name under "PCK_NAME".
        // Any other broadcast is taken as the daily alarm.
        if ("com.notification.FireNotification".equals(intent.getAction())) {
            AdUtils.openAppOnStore(context, intent.getStringExtra("PCK_NAME"));
            return;
        }
        // context is final because the fetcher's callback uses it.
        new NativeAppFetcher(context).setListener(new NativeAppFetcher.NativeAppListener() {
            @Override
            public void onAppLoaded(AppInfo app) {
                AdUtils.showNotificationAd(context, app);
            }
        }).execute();
    }
}
