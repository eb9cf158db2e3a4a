package com.ixlenia.fishvpn.logic;

import android.app.Application;
import android.content.Context;

import com.ixlenia.fishvpn.api.IpAPI;
import com.ixlenia.fishvpn.ui.FishConnectActivity;

/**
 * Keeps the application context for code that has none at hand, and looks up the visitor's IP at
 * start.
 */
public class FishVPNApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        IpAPI.initVisitorIp(getSharedPreferences(FishConnectActivity.MY_PREFS_NAME, MODE_PRIVATE));
    }

    public static Context getContext() {
        return context;
    }
}
