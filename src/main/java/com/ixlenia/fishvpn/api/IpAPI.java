/*
 * Looks up the device's public address once and caches it in shared preferences for later
 * requests. initVisitorIp starts the lookup on an AsyncTask background thread. The worker skips
 * the network when a value is already stored; otherwise it fetches a JSON document and stores its
 * "origin" field. getUserIp only reads the cached value, so it returns null until a lookup has
 * succeeded.
 */
package com.ixlenia.fishvpn.api;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

final public class IpAPI {
    public static final String USER_IP_ADDRESS = "user_default_ip_address";

    static public String getUserIp(SharedPreferences prefs){
        return prefs.getString(USER_IP_ADDRESS,null);
    }

    static public void initVisitorIp(final SharedPreferences prefs){
        AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Android forbids network calls on the main thread, so the blocking OkHttp request
                // runs here.
                initVisitorIpWithHttp(prefs);
                return null;
            }
        };
        task.execute();
    }

    static private void initVisitorIpWithHttp(SharedPreferences prefs){
        String ip = getUserIp(prefs);
        if (ip == null) {
            OkHttpClient client = new OkHttpClient();
            // The "ipUrl" preference can override the lookup address; the default service replies
            // with JSON whose "origin" field holds the caller's address.
            String url = prefs.getString("ipUrl", "https://httpbin.org/get");
            Request request = new Request.Builder().url(url).build();

            // On a network or parse failure nothing is stored, so the preference stays null and
            // the next initVisitorIp call tries again.
            try {
                Response response = client.newCall(request).execute();
                String myResponse = response.body().string();
                JSONObject jsonObject = new JSONObject(myResponse);
                String origin = jsonObject.getString("origin");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(USER_IP_ADDRESS, origin);
                editor.apply();
            } catch (IOException | JSONException e) {
            }
        }
    }
}
