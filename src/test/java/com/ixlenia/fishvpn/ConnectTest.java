package com.ixlenia.fishvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.VpnService;
import android.widget.TextView;

import com.ixlenia.fishvpn.data.ServerList;
import com.ixlenia.fishvpn.logic.VpnStateService;
import com.ixlenia.fishvpn.ui.FishConnectActivity;

import charon.CharonDaemon;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Connect and disconnect through the main screen's button, as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private FishConnectActivity activity;
    private TextView status;

    @Before
    public void start() {
        AppHost.server.setLifetime("2");
        activity = AppHost.launch();
        status = (TextView) activity.findViewById(R.id.vpn_status);
        AppHost.await(activity, () -> AppHost.prefs().getString("lifetime", null) != null);
    }

    private void tapAndAwait(String state) {
        activity.findViewById(R.id.fab).performClick();
        // await pumps on each loop, so consent, service start and the posted state changes all
        // happen while it waits.
        AppHost.await(activity, () -> status.getText().toString().equals(state));
    }

    @Test
    public void firstConnectThenDisconnect() {
        tapAndAwait("Connected");
        assertEquals(Color.parseColor("#2ecc71"), status.getCurrentTextColor());
        Map<String, String> daemon = CharonDaemon.getRunning();
        String sid = AppHost.prefs().getString("SelectedServerSid", null);
        // The daemon's gateway must be the IP of the server saved as selected, and its username
        // the stored FishUUID.
        assertEquals(ServerList.getServerBySid(activity, sid).getIp(), daemon.get("gateway"));
        assertEquals(AppHost.prefs().getString("FishUUID", null), daemon.get("username"));

        tapAndAwait("Disconnected");
        assertNull(CharonDaemon.getRunning());
    }

    @Test
    public void laterConnectWaitsForTheInterstitial() {
        // With firstUse already stored, the tap takes the waiting path: the status shows
        // Connecting… first, and Connected only after at least 9 s of real time.
        AppHost.prefs().edit().putString("firstUse", "firstUse").apply();
        long start = System.currentTimeMillis();
        tapAndAwait("Connecting…");
        AppHost.await(activity, () -> status.getText().toString().equals("Connected"));
        assertTrue(System.currentTimeMillis() - start >= 9000);
    }

    @Test
    public void disconnectsAfterTheStoredLifetime() {
        tapAndAwait("Connected");
        // With lifetime "2" the connection is still up at 110 s and has ended by 120 s after
        // connecting.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(110));
        AppHost.pump(activity);
        assertEquals("Connected", status.getText().toString());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        AppHost.await(activity, () -> status.getText().toString().equals("Disconnected"));
    }

    @Test
    public void secondTapWhileWaitingForTheAdStartsOnce() {
        AppHost.prefs().edit().putString("firstUse", "firstUse").apply();
        // The activity's private bound service is read by reflection so the test can record every
        // state it reports.
        VpnStateService service = ReflectionHelpers.getField(activity, "mService");
        List<VpnStateService.State> states = new ArrayList<VpnStateService.State>();
        service.registerListener(() -> states.add(service.getState()));
        // A second tap while the first is still waiting must not start again; the recorded states
        // must be exactly CONNECTING then CONNECTED, with no repeat and no DISABLED.
        activity.findViewById(R.id.fab).performClick();
        tapAndAwait("Connected");
        AppHost.pump(activity);
        assertEquals(Arrays.asList(VpnStateService.State.CONNECTING, VpnStateService.State.CONNECTED), states);
    }

    @Test
    public void canceledConsentLetsTheNextTapStart() {
        activity.findViewById(R.id.fab).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The user cancels the consent screen; the next tap must still be able to ask again and
        // connect.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        tapAndAwait("Connected");
    }

    @Test
    public void reconnectGetsTheWholeLifetime() {
        tapAndAwait("Connected");
        tapAndAwait("Disconnected");
        // After reconnecting at 60 s, a further 70 s is 130 s past the first connect but only 70 s
        // into the new one, so the status stays Connected, which shows the timer restarts.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        tapAndAwait("Connected");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(70));
        AppHost.pump(activity);
        assertEquals("Connected", status.getText().toString());
    }

    @Test
    public void closedScreenHearsNoMoreStates() {
        ActivityController<FishConnectActivity> old = Robolectric.buildActivity(FishConnectActivity.class).setup();
        AppHost.pump(old.get());
        // The destroyed screen's status must stay at the text it had before the live screen
        // connects.
        old.pause().stop().destroy();
        tapAndAwait("Connected");
        assertEquals("Disconnected", ((TextView) old.get().findViewById(R.id.vpn_status)).getText().toString());
    }

    @Test
    public void refusedStartReturnsToDisconnected() {
        // Emptying the certificate folder makes the daemon refuse to start.
        for (File cert : new File(activity.getFilesDir(), "certs").listFiles()) {
            cert.delete();
        }
        activity.findViewById(R.id.fab).performClick();
        AppHost.await(activity, () -> AppHost.charon != null);
        // One more pump after the service exists delivers the DISABLED state that stopDaemon
        // posted.
        AppHost.pump(activity);
        assertEquals("Disconnected", status.getText().toString());
        assertNull(CharonDaemon.getRunning());
    }

    /**
     * Makes VpnService.prepare throw, as it does while an always-on VPN is set; the test expects
     * the lockdown message in a dialog.
     */
    @Implements(VpnService.class)
    public static class ShadowLockdownVpnService {
        @Implementation
        protected static Intent prepare(Context context) {
            throw new IllegalStateException("always-on VPN");
        }
    }

    @Test
    @Config(shadows = ShadowLockdownVpnService.class)
    public void vpnNotSupportedShowsDialog() {
        activity.findViewById(R.id.fab).performClick();
        AppHost.pump(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.vpn_not_supported_during_lockdown), message.getText().toString());
    }
}
