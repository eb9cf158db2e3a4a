/*
 * Runs the app start against AppHost.server and checks what register and login leave in the
 * preferences and the server cache. New users register under ANDROID_ID, the IP found at start
 * goes along with the register call, a known FishUUID only logs in, and failed or refused calls
 * leave no id, lifetime or API server list.
 */
package com.ixlenia.fishvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.provider.Settings;

import com.ixlenia.fishvpn.api.IpAPI;
import com.ixlenia.fishvpn.api.UserAPI;
import com.ixlenia.fishvpn.data.ServerList;
import com.ixlenia.fishvpn.ui.FishConnectActivity;
import com.ixlenia.fishvpn.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Register, log in and the visitor IP, from the app's start against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserTest {
    private final SharedPreferences prefs = AppHost.prefs();

    private static String androidId() {
        return Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(),
            Settings.Secure.ANDROID_ID);
    }

    private static int cachedServers() {
        return ServerList.getServerList(RuntimeEnvironment.getApplication()).size();
    }

    @Test
    public void newUserRegistersThenLogsIn() {
        // Set before launch so that the login answer carries max 50.
        AppHost.server.setMax(50);
        FishConnectActivity activity = AppHost.launch();
        AppHost.await(activity, () -> prefs.getString("lifetime", null) != null);
        assertEquals(androidId(), prefs.getString("FishUUID", null));
        assertTrue(AppHost.server.isRegistered(androidId()));
        // Five is the size of the list that the login answer delivers.
        assertEquals(5, cachedServers());
        assertEquals("30", prefs.getString("lifetime", null));
        assertEquals(50, Utils.getMaxConnectNummber(prefs));
    }

    @Test
    public void visitorIpIsStoredAtStartAndSentWithRegister() {
        AppHost.drainTasks();
        assertEquals("127.0.0.1", IpAPI.getUserIp(prefs));
        FishConnectActivity activity = AppHost.launch();
        AppHost.await(activity, () -> prefs.getString("FishUUID", null) != null);
        assertEquals("127.0.0.1", AppHost.server.getIp(androidId()));
    }

    @Test
    public void knownUserLogsInAtStart() {
        // Registered directly, so the launch should only log in and never register ANDROID_ID.
        assertTrue(new UserAPI().userRegister(prefs, "known-user"));
        prefs.edit().putString("FishUUID", "known-user").apply();
        FishConnectActivity activity = AppHost.launch();
        AppHost.await(activity, () -> prefs.getString("lifetime", null) != null);
        assertEquals(5, cachedServers());
        assertFalse(AppHost.server.isRegistered(androidId()));
    }

    @Test
    public void failedRegisterKeepsNoIdAndRetriesLater() {
        prefs.edit().putString("baseUrl" + UserAPI.VERSION, "http://127.0.0.1:1").apply();
        // Counted before launch because Timer threads from earlier work may still be alive;
        // java.util.Timer names its threads Timer-N, so one more means one new timer.
        int timers = timerThreads();
        AppHost.launch();
        AppHost.drainTasks();
        assertNull(prefs.getString("FishUUID", null));
        // Seven entries stay cached, not the five that a login would bring.
        assertEquals(7, cachedServers());
        assertEquals(timers + 1, timerThreads());
    }

    private static int timerThreads() {
        int count = 0;
        // The map's keys are the live threads.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread.getName().startsWith("Timer-") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void loginUnderUnknownNameChangesNothing() {
        prefs.edit().putString("FishUUID", "never-registered").apply();
        AppHost.launch();
        AppHost.drainTasks();
        // The refused login caches no servers and stores no lifetime.
        assertEquals(0, cachedServers());
        assertNull(prefs.getString("lifetime", null));
    }
}
