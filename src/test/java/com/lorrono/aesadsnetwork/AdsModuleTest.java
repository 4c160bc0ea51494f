package com.lorrono.aesadsnetwork;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import callrecorder.aes.com.callrecorder.MainActivity;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdView;
import com.lorrono.aesadsnetwork.a.AppInfo;
import com.lorrono.aesadsnetwork.a.AppListLoader;
import com.lorrono.aesadsnetwork.c.AdUtils;
import com.lorrono.aesadsnetwork.receivers.AlarmReceiver;
import com.multimedia.acr.callrecorder.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ads module against list files served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AdsModuleTest {
    private static final String OWN = "com.multimedia.acr.callrecorder";
    /**
     * Read by the server's threads while the test writes it, hence a concurrent map.
     */
    private final Map<String, String> mFiles = new ConcurrentHashMap<>();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private HttpServer mServer;
    private String mDefaultServer;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port; the URL below reads the one chosen.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String body = mFiles.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            // A missing path answers 404 with length -1, which sends no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        mServer.start();
        // Points the module at this server; the old value, null if none, is kept for stopServer.
        mDefaultServer = System.setProperty(AdUtils.SERVER_PROPERTY,
                "http://127.0.0.1:" + mServer.getAddress().getPort());
    }

    @After
    public void stopServer() {
        mServer.stop(0);
        // Restores the property as it was, so later tests reach the usual server.
        if (mDefaultServer == null) System.clearProperty(AdUtils.SERVER_PROPERTY);
        else System.setProperty(AdUtils.SERVER_PROPERTY, mDefaultServer);
    }

    private static String app(int prio, String id) {
        return "{\"prio\":" + prio + ",\"title\":\"T" + id + "\",\"id\":\"" + id
                + "\",\"icon_url\":\"http://127.0.0.1:9/" + id + ".png\"}\n";
    }

    /**
     * Up to 100 rounds of 50 ms, about 5 s, running the main looper each round.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    private SharedPreferences adPrefs() {
        return mApp.getSharedPreferences("AdmobAsyncTask", Context.MODE_PRIVATE);
    }

    private MainActivity start() {
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(OWN);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startStoresAdmobIdVnAndPromoteCodesAndSchedulesDailyAlarm() throws Exception {
        // Lines read enabled@package@id with the package's dots as dashes; only the line for this
        // app, com-multimedia-acr-callrecorder, may set the stored id.
        mFiles.put("/admob_id.txt", "1@com-other-app@ca-other\n1@com-multimedia-acr-callrecorder@ca-own\n");
        // The location answer that leads to the IS_VN key.
        mFiles.put("/json", "{\"city\":\"Hanoi\",\"country\":\"Vietnam\",\"countryCode\":\"VN\"}");
        mFiles.put("/promote_code.txt", "{\"id\":\"" + OWN + "\",\"title\":\"t\",\"has_code\":\"1\","
                + "\"promote_codes\":\"P1\",\"recovery_codes\":\"R1\"}\n");
        start();
        // Waits for a key from each of the three answers, in whatever order they arrive.
        waitFor(() -> adPrefs().contains("IS_VN") && adPrefs().contains("recovery_codes")
                && adPrefs().contains("Keys.KEY_ADMOB_ID"));

        assertEquals(1, adPrefs().getInt("Keys.KEY_ADMOB_ENABLE", 0));
        assertEquals("ca-own", adPrefs().getString("Keys.KEY_ADMOB_ID", null));
        assertTrue(adPrefs().getBoolean("APP_CONFIG", false));
        assertEquals("P1", adPrefs().getString("promote_codes", null));
        assertEquals(AlarmManager.INTERVAL_DAY, dailyAlarm().interval);
    }

    /**
     * The first scheduled alarm aimed at AlarmReceiver, or null if there is none.
     */
    private ShadowAlarmManager.ScheduledAlarm dailyAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(mApp.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (AlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) return alarm;
        }
        return null;
    }

    @Test
    public void dailyAlarmPostsAdForFirstOtherAppAndItsTapOpensThatStorePage() throws Exception {
        // The own id in upper case must still count as this app; notes, not later, is expected
        // despite later's prio of 9, as the first other app in the file.
        mFiles.put("/native_apps.txt", app(1, OWN.toUpperCase()) + app(1, "com.example.notes") + app(9, "com.example.later"));
        AdUtils.scheduleDailyAlarm(mApp);
        // Fires the alarm at once instead of waiting a day.
        shadowOf(mApp.getSystemService(AlarmManager.class)).fireAlarm(dailyAlarm());
        NotificationManager notifications = mApp.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).size() == 1);

        Notification ad = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Tcom.example.notes", shadowOf(ad).getContentTitle().toString());
        // A start through a pending intent may complete later, hence the wait.
        ad.contentIntent.send();
        waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        assertEquals("market://details?id=com.example.notes",
                shadowOf(mApp).getNextStartedActivity().getDataString());
    }

    @Test
    public void crossListKeepsSixHighestPrioritiesNeitherInstalledNorThisApp() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(mApp.getPackageManager()).installPackage(installed);
        // This app (99) and the installed one (98) are dropped despite their top prios, the bad
        // line is skipped, and of p1 to p7 the six highest stay, in falling order.
        mFiles.put("/cross_apps.txt", app(99, OWN.toUpperCase()) + app(98, "com.example.installed")
                + app(3, "p3") + app(7, "p7") + "not json\n" + app(1, "p1") + app(5, "p5")
                + app(2, "p2") + app(6, "p6") + app(4, "p4"));
        List<String> ids = new ArrayList<>();
        new AppListLoader(apps -> {
            for (AppInfo app : apps) ids.add(app.id);
        }, mApp).execute();
        waitFor(() -> !ids.isEmpty());

        assertEquals("[p7, p6, p5, p4, p3, p2]", ids.toString());
    }

    @Test
    public void noStoredIdHidesBannerAndShowsNoAdOnLeaving() {
        MainActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.adParent).getVisibility());
        activity.onBackPressed();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedIdShowsBannerAndFullScreenAdOnLeaving() {
        // Stored before start, so the activity finds them when it is created.
        adPrefs().edit().putInt("Keys.KEY_ADMOB_ENABLE", 1).putString("Keys.KEY_ADMOB_ID", "ca-own").apply();
        MainActivity activity = start();
        ViewGroup adParent = (ViewGroup) activity.findViewById(R.id.adParent);
        assertEquals(View.VISIBLE, adParent.getVisibility());
        assertEquals("ca-own", ((AdView) adParent.getChildAt(0)).getAdUnitId());

        activity.onBackPressed();
        assertEquals(AdActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
