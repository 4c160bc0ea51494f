/*
 * Downloads a text file of per-app ad settings in the background and saves this app's enable state
 * and ad-unit id to shared preferences. Each line is matched against the package name with its
 * dots turned into dashes. The text before that marker is stored under KEY_ADMOB_ENABLE and the
 * text after it under KEY_ADMOB_ID. A static running flag makes a fetch that starts while another
 * is in progress return without doing anything, and fetchAll starts this task and a VnChecker
 * together.
 */
package com.lorrono.aesadsnetwork.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import com.lorrono.aesadsnetwork.c.AdUtils;

public class AdmobIdFetcher extends AsyncTask<Void, Integer, Void> {
    private static final String ADMOB_ID_URL =
            "https://dl.dropboxusercontent.com/u/1234567/admob_id.txt";

    private Context context = null;
    private SharedPreferences prefs = null;

    /**
     * Named values for the stored enable state; the fetch stores whatever integer comes before the
     * marker.
     */
    public static final int STATE_ON = 1;
    public static final int STATE_OFF = 2;

    public static final String KEY_ADMOB_ENABLE = "Keys.KEY_ADMOB_ENABLE";
    public static final String KEY_ADMOB_ID = "Keys.KEY_ADMOB_ID";

    private String packageName = null;

    public AdmobIdFetcher(Context context) {
        this.context = context;
        // Same preferences file as PromoteCodeFetcher and VnChecker, so all three write to one
        // store.
        this.prefs = context.getSharedPreferences("AdmobAsyncTask", Context.MODE_PRIVATE);
        this.packageName = this.context.getPackageName();
    }

    /**
     * Shared by all instances and cleared in the finally block, so a failed fetch does not block
     * later ones.
     */
    private static boolean running = false;
    protected Void fetchAdmobId(Void... params) {
        if (running == false) {
            try {
                running = true;
                URL url = new URL(AdUtils.serverUrl(ADMOB_ID_URL));
                URLConnection conn = url.openConnection();
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                // lines look like <enable>@<package-with-dashes>@<admob id>
                packageName = packageName.replaceAll("\\.", "-");
                String regex = "@" + packageName + "@";
                for (String line; (line = rd.readLine()) != null;) {
                    // Every matching line is applied in turn, so when several lines match, the
                    // values from the last one remain.
                    if (line.contains(regex)) {
                        String[] splitted = line.split(regex);
                        // A prefix that is not a number throws here, and the catch then abandons
                        // the rest of the file.
                        int enableState = Integer.parseInt(splitted[0]);
                        String admobId = splitted[1];
                        this.prefs.edit().putInt(KEY_ADMOB_ENABLE, enableState).apply();
                        this.prefs.edit().putString(KEY_ADMOB_ID, admobId).apply();
                        Log.d("admob", "got admobid: " + admobId);
                        Log.d("admob", "enable admobid: " + enableState);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                running = false;
            }
        }

        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return fetchAdmobId(params);
    }

    public static void fetchAll(Context context) {
        new AdmobIdFetcher(context).execute();
        new VnChecker(context).execute();
    }
}
