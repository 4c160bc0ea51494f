/*
 * Asks ip-api.com for the device's location in the background and records in shared preferences
 * whether the country is Vietnam, matched by name or by country code. Only a positive result is
 * written; nothing here sets the key back to false. Once the key is true, the constructor sets the
 * static running flag. That makes this instance and any later one in the process skip the request.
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

public class VnChecker extends AsyncTask<Void, Integer, Void> {
    public static final String KEY_IS_VN = "IS_VN";
    private static final String IP_API_URL =
            "http://ip-api.com/json";

    private Context context = null;
    private SharedPreferences prefs = null;

    public VnChecker(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences("AdmobAsyncTask", Context.MODE_PRIVATE);
        // Setting the shared flag, instead of returning, blocks every later instance too, because
        // a skipped check never reaches the finally block that clears the flag.
        if (this.prefs.getBoolean(KEY_IS_VN, false)) {
            running = true;
        }
    }

    private static boolean running = false;

    protected Void checkCountry(Void... params) {
        if (running == false) {
            try {
                running = true;
                URL url = new URL(AdUtils.serverUrl(IP_API_URL));
                URLConnection conn = url.openConnection();
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuilder responseBuilder = new StringBuilder();

                // The whole response is joined into one string before parsing, since the JSON may
                // span several lines.
                for (String line; (line = rd.readLine()) != null;) {
                    responseBuilder.append(line);
                }
                JSONObject json = new JSONObject(responseBuilder.toString());
                // A response lacking city, country or countryCode throws and ends the check
                // without writing anything.
                String city = json.getString("city");
                String country = json.getString("country").toLowerCase();
                String countryCode = json.getString("countryCode").toLowerCase();
                // Both values are lowercased first, so Vietnam or VN also match.
                if (country.equals("vietnam") || countryCode.equals("vn")) {
                    this.prefs.edit().putBoolean(KEY_IS_VN, true).apply();
                    Log.d("vn", "got vn here");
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
        return checkCountry(params);
    }
}
