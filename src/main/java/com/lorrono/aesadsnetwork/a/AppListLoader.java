/*
 * Downloads a list of promoted apps, one JSON record per line, on a background thread. It keeps
 * the apps that are neither this app nor already installed, sorts them by descending priority,
 * keeps at most six and passes the list to a listener on the main thread. doInBackground runs
 * fetchApps, which fills the shared apps field, and onPostExecute then hands that same field to
 * deliverResult. The task's String result is null on every path, so results travel only through
 * apps.
 */
package com.lorrono.aesadsnetwork.a;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.lorrono.aesadsnetwork.c.AdUtils;

import org.json.JSONObject;

public class AppListLoader extends AsyncTask<String, Integer, String> {
    public static final String CROSS_APPS_URL =
            "https://dl.dropboxusercontent.com/u/1234567/cross_apps.txt";

    /**
     * Receives the filtered, sorted list, which can be empty when the download fails or no record
     * qualifies.
     */
    public interface AppListListener {
        public void onAppsLoaded(List<AppInfo> apps);
    }

    AppListListener listener;
    Context context;

    /**
     * Written on the background thread by fetchApps and read on the main thread in deliverResult,
     * which AsyncTask runs only after doInBackground has returned.
     */
    List<AppInfo> apps = new ArrayList<>();

    String ownPackage = "";

    private static final String secretKey = "YOUR_SECRET_KEY";

    public AppListLoader(AppListListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        // Taken once so that each record's id can be compared with it, ignoring case, in
        // fetchApps.
        ownPackage = context.getPackageName();
        Log.d("tag", "myPck: " + ownPackage);
    }

    private String giftCodeUrl = "http://203.0.113.29:8998/ws/giftcode";
    protected String fetchApps(String ... params) {
        try {
            // serverUrl may send this request to another host while keeping the same file name.
            URL url = new URL(AdUtils.serverUrl(CROSS_APPS_URL));
            URLConnection conn = url.openConnection();
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            // one JSON object per line
            for (String line; (line = rd.readLine()) != null;) {
                // Each line is parsed on its own, so a malformed record or one missing a key is
                // logged and skipped while the rest of the file is still read.
                try {
                    JSONObject jsonObject = new JSONObject(line);
                    AppInfo app = new AppInfo();
                    app.priority = jsonObject.getInt("prio");
                    app.title = jsonObject.getString("title");
                    app.id = jsonObject.getString("id");
                    app.iconUrl = jsonObject.getString("icon_url");
                    if (!app.id.equalsIgnoreCase(ownPackage)) {
                        if (!AdUtils.isPackageInstalled(app.id, this.context)) {
                            this.apps.add(app);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Sorting comes before trimming, so the six kept are the highest-priority ones: for
            // example, priorities 3,9,1,7,5,8,2 end as 9,8,7,5,3,2.
            sortByPriority(this.apps);
            keepTopSix();

            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies the list, clears it and re-adds items from the front until six are held; a shorter
     * list is kept whole.
     */
    private void keepTopSix() {
        List<AppInfo> allApps = new ArrayList<>();
        allApps.addAll(this.apps);
        this.apps.clear();
        for (int i = 0; i < allApps.size(); i++) {
            this.apps.add(allApps.get(i));
            if (this.apps.size() >= 6) break;
        }
    }

    private void sortByPriority(List<AppInfo> allApps) {
        Collections.sort(allApps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo lhs, AppInfo rhs) {
                return compareByPriority(lhs, rhs);
            }

            public int compareByPriority(AppInfo lhs, AppInfo rhs) {
                // The reversed subtraction puts higher priority first: lhs 2 and rhs 5 give 3, so
                // lhs sorts after rhs.
                return rhs.priority - lhs.priority;
            }

        });
    }

    @Override
    protected String doInBackground(String... params) {
        return fetchApps(params);
    }

    @Override
    public void onPostExecute(String s) {
        deliverResult(s);
    }

    public void deliverResult(String s) {
        // Passes the apps field rather than the string result, which is null.
        if (listener != null) listener.onAppsLoaded(apps);
    }
}
