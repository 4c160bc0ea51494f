/*
 * Static helpers used by the fetchers and the ad code: address redirection, installed-package
 * checks, a daily alarm set only once, a notification ad with an icon, opening the store, and a
 * scale pulse animation. The notification path loads the icon with Glide, then builds the
 * notification, and falls back to a bundled drawable when loading fails. openAppOnStore opens a
 * store page and also starts an AppListLoader whose top result is saved for later calls.
 */
package com.lorrono.aesadsnetwork.c;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.lorrono.aesadsnetwork.AppResources;
import com.lorrono.aesadsnetwork.a.AppInfo;
import com.lorrono.aesadsnetwork.a.AppListLoader;
import com.lorrono.aesadsnetwork.receivers.AlarmReceiver;
import com.lorrono.aesadsnetwork.services.CrashReportService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import java.util.Calendar;
import java.util.List;

public class AdUtils {
    private static final String TAG = AdUtils.class.getSimpleName();

    /** System property naming the server the fetchers read from, e.g. http://127.0.0.1:8000 */
    public static final String SERVER_PROPERTY = "aesadsnetwork.server";

    /**
     * The given address, or the same file on the server SERVER_PROPERTY names when it is set.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        return server == null ? url : server + url.substring(url.lastIndexOf('/'));
    }

    /**
     * check package installed
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Any package the manager knows counts as installed; only NameNotFoundException means
            // absent, and other exceptions propagate to the caller.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * everyday 9pm
     * @param context
     */
    public static void scheduleDailyAlarm(Context context) {
        // isSetAlarm is written only after the alarm is registered, so later calls return early
        // until this preference is cleared.
        SharedPreferences pref = context.getSharedPreferences("SetNotificationAdAlarm", Context.MODE_PRIVATE);
        boolean isSetAlarm = pref.getBoolean("isSetAlarm", false);

        long current = System.currentTimeMillis();
        // Nothing is scheduled before the parsed moment; if parsing gives null, this check is
        // skipped.
        java.util.Date sdf = CrashReportService.parseDate("06/01/2016 13:00:30");
        if (sdf != null) {
            long firstTime = sdf.getTime();
            if (current < firstTime) return;
        }

        if (isSetAlarm) {
            return;
        }

        // everyday 9pm
        AlarmManager alarmMgr;
        PendingIntent alarmIntent;

        // Request code 0 with no flags ties the alarm to a single PendingIntent for AlarmReceiver.
        alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Set the alarm's trigger time to daily at 09:00:00 p.m., based on the
        // device's clock.
        Calendar calendar = Calendar.getInstance();
        Calendar cNow = Calendar.getInstance();
        // HOUR 9 together with AM_PM PM resolves to 21:00 today in local time when getTimeInMillis
        // is called.
        calendar.set(Calendar.HOUR, 9);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        calendar.set(Calendar.AM_PM, Calendar.PM);

        long startClock = calendar.getTimeInMillis();
        // If today's 21:00 has already passed, the first alarm is tomorrow's, and it repeats every
        // 24 hours after that.
        if (startClock < cNow.getTimeInMillis()) {
            // For example, a call at 22:30 finds 21:00 already past, so the first alarm fires
            // tomorrow at 21:00.
            startClock += AlarmManager.INTERVAL_DAY;
        }

        // RTC_WAKEUP fires at wall-clock time and wakes the device to deliver the broadcast.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, startClock, AlarmManager.INTERVAL_DAY, alarmIntent);

        pref.edit().putBoolean("isSetAlarm", true).apply();

        Log.d(TAG, "fireNotificationAd 111");
    }

    /**
     * show notification
     */
    public static void showNotificationAd(final Context context, final AppInfo app) {
        Log.d(TAG, "fireNotificationAd 222");
        // The listener handles only failure: its onResourceReady returns false, so Glide still
        // hands the bitmap to the SimpleTarget, which posts the notification.
        Glide.with(context)
                .load(app.iconUrl)
                .asBitmap()
                .placeholder(AppResources.DrawableRes.default_app)
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        // On failure, the bundled default icon is decoded so that the ad is still
                        // shown.
                        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableRes.default_app);
                        showNotificationWithBitmap(context, app, icon);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        showNotificationWithBitmap(context, app, bitmap);
                    }
                });
    }

    private static void showNotificationWithBitmap(Context context, AppInfo app, Bitmap bitmap) {
        Log.d(TAG, "fireNotificationAd showNotificationWithBitmap222");
        Intent intent = new Intent(context, AlarmReceiver.class);
        // A tap sends this action to AlarmReceiver, with the package in PCK_NAME, instead of
        // opening a screen directly.
        intent.setAction("com.notification.FireNotification");
        intent.putExtra("PCK_NAME", app.id);
        // The same fixed id serves as the PendingIntent request code and the notification id, so
        // each new ad replaces the previous one, and FLAG_UPDATE_CURRENT swaps in the new package
        // extra.
        int id = 3016;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification noti = new NotificationCompat.Builder(context)
                .setSmallIcon(AppResources.DrawableRes.default_app)
                .setLargeIcon(bitmap)
                .setAutoCancel(true).setContentTitle(app.title)
                .setContentText(context.getResources().getText(AppResources.StringRes.new_app))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(id, noti);
    }

    /**
     * Opens appId's store page; with no appId, the page of the app an earlier load saved. The load
     * started here finishes later, so it only affects the next call.
     */
    public static void openAppOnStore(Context context, String appId) {
        final SharedPreferences prefs = context.getSharedPreferences("openAppOnStore", Context.MODE_PRIVATE);
        new AppListLoader(new AppListLoader.AppListListener() {
            @Override
            public void onAppsLoaded(List<AppInfo> apps) {
                Log.d("tag", "list: " + apps.size());
                if (apps.size() > 0) {
                    // The first item is the highest-priority app that is not installed, because
                    // the loader sorts before it trims the list.
                    prefs.edit().putString("APP_PCK", apps.get(0).id).apply();
                }
            }
        }, context).execute();
        // Fallback order: the given id, then the saved top app, then a fixed package.
        if (appId == null) appId = prefs.getString("APP_PCK", null);
        if (appId == null) appId = "com.multimedia.keypad.lock.screen";
        Uri uri = Uri.parse("market://details?id=" + appId);
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The market: scheme needs a store app; if there is none, ActivityNotFoundException leads
        // to the web address instead.
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(
                    Intent.ACTION_VIEW, Uri
                    .parse("http://play.google.com/store/apps/details?id="
                            + appId)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void pulse(View view) {
        // Dips to 85% and swells to 110% before settling at full size over 150 ms, starting after
        // a 100 ms delay.
        ObjectAnimator pulseAnimator = createPulseAnimator(view, 0.85f, 1.1f, 150);
        pulseAnimator.setStartDelay(100);
        pulseAnimator.start();
    }

    public static ObjectAnimator createPulseAnimator(View view, float scaleXFrom, float scaleXTo, int duration) {
        // Create the keyframes that define the animation.
        Keyframe kf0 = Keyframe.ofFloat(0f, 1f);
        Keyframe kf1 = Keyframe.ofFloat(.275f, scaleXFrom);
        Keyframe kf2 = Keyframe.ofFloat(.69f, scaleXTo);
        Keyframe kf3 = Keyframe.ofFloat(1f, 1f);

        PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe("scaleX", kf0, kf1, kf2, kf3);
        // Both axes share the same keyframes, so scaleXFrom and scaleXTo also set the vertical
        // scale.
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe("scaleY", kf0, kf1, kf2, kf3);

        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY);
        pulse.setDuration(duration);
        return pulse;
    }
}
