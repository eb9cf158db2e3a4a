/*
 * Checks the data rules without any screen. A before-step caches a six-entry server list, and each
 * test reads it through ServerList or builds a VPN profile from it with SelectAlgorithm; the
 * cipher and system-control tests use AESUtil and Utils with the shared preferences.
 */
package com.ixlenia.fishvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlenia.fishvpn.data.SelectAlgorithm;
import com.ixlenia.fishvpn.data.Server;
import com.ixlenia.fishvpn.data.ServerList;
import com.ixlenia.fishvpn.data.VpnProfile;
import com.ixlenia.fishvpn.utils.AESUtil;
import com.ixlenia.fishvpn.utils.Utils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the jobs rest on: server choice, the server list, the API cipher and the stored
 * settings.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppHost.prefs();

    @Before
    public void servers() throws Exception {
        // The last entry has only an ip and is expected to be dropped; the other five have counts
        // 10 to 100, and sid 3 has the highest.
        ServerList.setServerList(ctx, new JSONArray("[{ip:'127.0.0.1',con:A,ci:a,co:us,sid:'1',st:0,c:50},"
            + "{ip:'127.0.0.2',con:B,ci:b,co:de,sid:'2',st:1,c:10},{ip:'127.0.0.3',con:C,ci:c,co:jp,sid:'3',st:0,c:100},"
            + "{ip:'127.0.0.4',con:D,ci:d,co:fr,sid:'4',st:0,c:30},{ip:'127.0.0.5',con:E,ci:e,co:gb,sid:'5',st:0,c:70},"
            + "{ip:'127.0.0.6'}]"));
    }

    @Test
    public void serverListIsParsedSortedAndCached() {
        List<Server> list = ServerList.getServerList(ctx);
        assertEquals(5, list.size());
        // Sorted by count ascending: 10, 30, 50, 70, 100.
        for (int i = 0; i < list.size(); i++) {
            assertEquals(new int[]{10, 30, 50, 70, 100}[i], list.get(i).getCount());
        }
        assertEquals("127.0.0.4", ServerList.getServerBySid(ctx, "4").getIp());
        // An unknown sid gives null rather than a fallback server.
        assertNull(ServerList.getServerBySid(ctx, "9"));
    }

    @Test
    public void profileKeepsTheSavedServer() {
        prefs.edit().putString("FishUUID", "u1").putString("SelectedServerSid", "5").apply();
        VpnProfile profile = SelectAlgorithm.getUserProfile(ctx, prefs);
        assertEquals("127.0.0.5", profile.getGateway());
        assertEquals("u1", profile.getUsername());
    }

    @Test
    public void profileReplacesAFullServerWithALeastLoadedOne() {
        prefs.edit().putString("FishUUID", "u1").putString("SelectedServerSid", "3").apply();
        String gateway = SelectAlgorithm.getUserProfile(ctx, prefs).getGateway();
        // Saved sid 3 has count 100; only the three lowest counts (sids 2, 4 and 1) are accepted,
        // and the picked sid must be written back as SelectedServerSid.
        assertTrue(Arrays.asList("127.0.0.2", "127.0.0.4", "127.0.0.1").contains(gateway));
        assertEquals(gateway, ServerList.getServerBySid(ctx, prefs.getString("SelectedServerSid", null)).getIp());
    }

    @Test
    public void profileWithoutUserIsTheDefault() {
        // With no FishUUID stored, the user profile falls back to the default profile's gateway.
        assertEquals(SelectAlgorithm.getDefaultProfile().getGateway(), SelectAlgorithm.getUserProfile(ctx, prefs).getGateway());
    }

    @Test
    public void cipherRoundTripsAndRefusesOtherText() {
        assertEquals("{\"code\":200}", AESUtil.decrypt(AESUtil.encrypt("{\"code\":200}")));
        // Plain text, and a ciphertext with its first four characters cut off, both decrypt to
        // null.
        assertNull(AESUtil.decrypt("not ciphertext"));
        assertNull(AESUtil.decrypt(AESUtil.encrypt("{}").substring(4)));
    }

    @Test
    public void systemControlIsStoredAndNullIgnored() throws Exception {
        Utils.setupSystemControl(prefs, new JSONObject("{lifetime:'5',max:7}"));
        // A null object must leave the earlier values in place, and max comes back as the int 7.
        Utils.setupSystemControl(prefs, null);
        assertEquals("5", prefs.getString("lifetime", null));
        assertEquals(7, Utils.getMaxConnectNummber(prefs));
    }
}
