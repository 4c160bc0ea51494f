/*
 * Downloads a list of apps, one JSON record per line, in the background. It returns the first
 * record whose id is neither this app's package nor an installed package. That app reaches the
 * listener set by setListener on the main thread, but only when one was found. Unlike
 * AppListLoader, it neither sorts nor collects more than one app, so the order of the file
 * decides.
 */
package com.lorrono.aesadsnetwork.b;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

import com.lorrono.aesadsnetwork.a.AppInfo;
import com.lorrono.aesadsnetwork.c.AdUtils;

public class NativeAppFetcher extends AsyncTask<Void, Integer, AppInfo>{
    public static final String NATIVE_APPS_URL =
            "https://dl.dropboxusercontent.com/u/1234567/native_apps.txt";

    Context context;
    String ownPackage = "";

    public interface NativeAppListener {
        public void onAppLoaded(AppInfo app);
    }

    NativeAppListener listener = null;

    public NativeAppFetcher(Context context) {
        this.context = context;
        ownPackage = context.getPackageName();
    }

    /**
     * Returns this, so construction, listener setup and execute can be chained.
     */
    public NativeAppFetcher setListener(NativeAppListener listener) {
        this.listener = listener;
        return this;
    }

    protected AppInfo fetchNativeApp(Void... params) {
        try {
            URL url = new URL(AdUtils.serverUrl(NATIVE_APPS_URL));
            URLConnection conn = url.openConnection();
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            // returns the first listed app that is not this one and not installed
            for (String line; (line = rd.readLine()) != null;) {
                // A bad line is logged and skipped, so a valid record further down can still be
                // returned.
                try {
                    JSONObject jsonObject = new JSONObject(line);
                    AppInfo app = new AppInfo();
                    // A record missing prio is skipped, but the value itself plays no part in
                    // which app is chosen.
                    app.priority = jsonObject.getInt("prio");
                    app.title = jsonObject.getString("title");
                    app.id = jsonObject.getString("id");
                    app.iconUrl = jsonObject.getString("icon_url");
                    if (!app.id.equalsIgnoreCase(ownPackage)) {
                        if (!AdUtils.isPackageInstalled(app.id, this.context)) {
                            return app;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null when the download fails or no record qualifies; deliverResult then notifies no one.
        return null;
    }

    @Override
    protected AppInfo doInBackground(Void... params) {
        return fetchNativeApp(params);
    }

    @Override
    protected void onPostExecute(AppInfo app) {
        deliverResult(app);
    }

    protected void deliverResult(AppInfo result) {
        super.onPostExecute(result);
        // The listener is called only with a found app, never with null.
        if (result != null) {
            if (this.listener != null) this.listener.onAppLoaded(result);
        }
    }
}
