package com.ixlenia.fishvpn.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ixlenia.fishvpn.ui.FishConnectActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound service that keeps the state of the VPN connection and tells its listeners of each change
 * on the main thread.
 */
public class VpnStateService extends Service {
    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<VpnStateListener> mListeners = new ArrayList<VpnStateListener>();
    private State mState = State.DISABLED;

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerListener(VpnStateListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        mListeners.remove(listener);
    }

    public State getState() {
        return mState;
    }

    /**
     * May be called from any thread: the state changes, and the listeners hear of it, on the main
     * thread.
     */
    void setState(final State state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mState = state;
                for (VpnStateListener listener : new ArrayList<VpnStateListener>(mListeners)) {
                    listener.stateChanged();
                }
            }
        });
    }

    /**
     * Asks CharonVpnService to end the connection; it reports DISABLED once the daemon stopped.
     */
    public void disconnect() {
        setState(State.DISCONNECTING);
        startService(new Intent(this, CharonVpnService.class).setAction(FishConnectActivity.DISCONNECT));
    }
}
