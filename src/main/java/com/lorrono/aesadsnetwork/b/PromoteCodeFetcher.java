/*
 * Downloads a file of JSON records, one per line, in the background and finds the record whose id
 * equals this app's package name. From that record it saves the has_code flag and the promote and
 * recovery code strings to shared preferences, and reading stops at the first match. Like
 * AdmobIdFetcher, it guards with its own static running flag, so an overlapping fetch is skipped,
 * and it writes to the same preferences file. startFetching builds and executes a task.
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

import org.json.JSONObject;

public class PromoteCodeFetcher extends AsyncTask<Void, Integer, Void> {
    /**
     * Keys the values are saved under: a boolean for KEY_APP_CONFIG and strings for the two code
     * lists.
     */
    public static final String KEY_APP_CONFIG = "APP_CONFIG";
    public static final String KEY_PROMOTE_CODES = "promote_codes";
    public static final String KEY_RECOVERY_CODES = "recovery_codes";
    private static final String PROMOTE_CODE_URL =
    "https://dl.dropboxusercontent.com/u/1234567/promote_code.txt";

    private Context context = null;
    private SharedPreferences prefs = null;

    public PromoteCodeFetcher(Context context) {
        this.context = context;
        // The file name matches AdmobIdFetcher's, so these keys sit beside the ad settings.
        this.prefs = this.context.getSharedPreferences("AdmobAsyncTask", Context.MODE_PRIVATE);
    }

    private static boolean running = false;

    protected Void fetchPromoteCodes(Void... params) {
        if (running == false) {
            try {
                running = true;
                URL url = new URL(AdUtils.serverUrl(PROMOTE_CODE_URL));
                URLConnection conn = url.openConnection();
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuilder responseBuilder = new StringBuilder();

                String packageName = this.context.getPackageName();
                for (String line; (line = rd.readLine()) != null;) {
                    // Lines shorter than five characters, such as blank ones, are skipped before
                    // parsing.
                    if (line != null && line.length() < 5) continue;
                    // There is no catch per line here: one malformed record or missing key ends
                    // the whole read, and the records after it are never checked.
                    JSONObject jsonObject = new JSONObject(line);
                    String id = jsonObject.getString("id");
                    String title = jsonObject.getString("title");
                    // has_code must hold digits; only 1 turns KEY_APP_CONFIG on, and any other
                    // number turns it off.
                    int hasCode = Integer.parseInt(jsonObject.getString("has_code"));
                    String promoteCodes = jsonObject.getString("promote_codes");
                    String recoveryCodes = jsonObject.getString("recovery_codes");
                    Log.d("app_config", "id: " + id);
                    // An exact, case-sensitive match, unlike the app-list fetchers, which ignore
                    // case.
                    if (packageName.equals(id)) {
                        if (hasCode == 1) {
                            this.prefs.edit().putBoolean(KEY_APP_CONFIG, true).apply();
                        } else {
                            this.prefs.edit().putBoolean(KEY_APP_CONFIG, false).apply();
                        }
                        this.prefs.edit().putString(KEY_PROMOTE_CODES, promoteCodes).apply();
                        this.prefs.edit().putString(KEY_RECOVERY_CODES, recoveryCodes).apply();
                        // Stopping here means a later record with the same id is ignored.
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Released on every path that took the flag, so a failed fetch can be retried by a
                // new task.
                running = false;
            }
        }

        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return fetchPromoteCodes(params);
    }

    public static void startFetching(Context context) {
        new PromoteCodeFetcher(context).execute();
    }
}
