package com.ixlenia.fishvpn.logic;

import com.ixlenia.fishvpn.AppHost;

/**
 * The app as Robolectric starts it: the host's part runs first, then the app's own start.
 */
public class TestFishVPNApplication extends FishVPNApplication {
    @Override
    public void onCreate() {
        AppHost.prepare(this);
        super.onCreate();
    }
}
