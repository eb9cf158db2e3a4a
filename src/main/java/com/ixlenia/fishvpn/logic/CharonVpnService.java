/*
 * Starts the daemon only when two inputs are both present: the start intent's extras, parked in
 * mNextProfile, and the bound VpnStateService. connect() builds the daemon config from the saved
 * profile plus those extras. The daemon calls tunnelUp(), which establishes the TUN interface. A
 * DISCONNECT intent, revocation, destruction, a refused start or a failed establish all end in
 * stopDaemon(), which stops the daemon, closes the interface and reports DISABLED.
 */
package com.ixlenia.fishvpn.logic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.ixlenia.fishvpn.data.SelectAlgorithm;
import com.ixlenia.fishvpn.data.VpnProfile;
import com.ixlenia.fishvpn.ui.FishConnectActivity;
import com.ixlenia.fishvpn.utils.Utils;

import charon.CharonDaemon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the profile it is started with to the IKEv2 daemon and sets up the tunnel once the daemon
 * reports it up. Each step is reported to VpnStateService.
 */
public class CharonVpnService extends VpnService implements CharonDaemon.Listener {
    private VpnStateService mService;
    private Bundle mNextProfile;
    private String mName;
    private ParcelFileDescriptor mTun;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // connect() is called both here and from onStartCommand; only the later of the two
            // finds mService and mNextProfile both set, so the order of binding and start does not
            // matter.
            mService = ((VpnStateService.LocalBinder) service).getService();
            connect();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, VpnStateService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (FishConnectActivity.DISCONNECT.equals(intent.getAction())) {
                stopDaemon();
            } else {
                // Started before the state service is bound, the profile waits for the binding.
                mNextProfile = intent.getExtras();
                connect();
            }
        }
        // Not sticky: after the process is killed the system does not recreate the service, so a
        // new start intent is needed to connect again.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        stopDaemon();
    }

    @Override
    public void onDestroy() {
        stopDaemon();
        if (mService != null) {
            // Unbinds only while mService is set; onServiceDisconnected clears it.
            unbindService(mServiceConnection);
        }
        super.onDestroy();
    }

    private void connect() {
        if (mService == null || mNextProfile == null) {
            return;
        }
        Bundle extras = mNextProfile;
        // Clearing the parked extras before starting makes each start intent lead to at most one
        // daemon start, even when connect() is reached again from the binding callback.
        mNextProfile = null;
        // Gateway, name and type come from the profile that SelectAlgorithm builds from
        // preferences; only username and password come from the intent extras.
        VpnProfile profile = SelectAlgorithm.getUserProfile(this,
            getSharedPreferences(FishConnectActivity.MY_PREFS_NAME, MODE_PRIVATE));
        mName = profile.getName();
        // setState posts to the main thread in call order, so a failed start below shows
        // CONNECTING and then DISABLED, never the reverse.
        mService.setState(VpnStateService.State.CONNECTING);

        Map<String, String> config = new HashMap<String, String>();
        config.put("type", profile.getVpnType().getIdentifier());
        config.put("gateway", profile.getGateway());
        config.put("username", extras.getString("username"));
        config.put("password", extras.getString("password"));
        // A false return from the daemon goes straight to stopDaemon;
        // ConnectTest.refusedStartReturnsToDisconnected reaches this by deleting the stored
        // certificates.
        if (!CharonDaemon.start(config, loadCaCertificates(), this)) {
            stopDaemon();
        }
    }

    @Override
    public void tunnelUp(InetAddress address, InetAddress dns) {
        try {
            mTun = new Builder().setSession(mName).addAddress(address, 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0).addDnsServer(dns).establish();
        } catch (UnknownHostException e) {
        }
        // establish() gives null when the app is no longer prepared or there is no TUN device.
        if (mTun == null) {
            stopDaemon();
        } else {
            mService.setState(VpnStateService.State.CONNECTED);
        }
    }

    private void stopDaemon() {
        // Every exit path runs this, even when nothing was started. The TUN is closed and nulled
        // once, and DISABLED is reported only while the state service is bound.
        CharonDaemon.stop();
        if (mTun != null) {
            try {
                mTun.close();
            } catch (IOException e) {
            }
            mTun = null;
        }
        if (mService != null) {
            mService.setState(VpnStateService.State.DISABLED);
        }
    }

    /**
     * The CA certificates that Utils.importCaByName keeps in the app's own store.
     */
    private List<X509Certificate> loadCaCertificates() {
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        // listFiles returns null when the folder is missing or unreadable, and the loop condition
        // treats that as no files.
        File[] files = new File(getFilesDir(), Utils.CERT_DIR).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            try (InputStream in = new FileInputStream(files[i])) {
                // A file that cannot be read or parsed as X.509 is skipped, so the list may be
                // empty but is never null.
                certs.add((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
            } catch (IOException | CertificateException e) {
            }
        }
        return certs;
    }
}
