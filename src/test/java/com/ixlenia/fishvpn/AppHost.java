package com.ixlenia.fishvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.ixlenia.fishvpn.api.UserAPI;
import com.ixlenia.fishvpn.logic.CharonVpnService;
import com.ixlenia.fishvpn.logic.VpnStateService;
import com.ixlenia.fishvpn.ui.FishConnectActivity;

import apiserver.ApiServer;

import hotchemi.android.rate.AppRate;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Android host's part that Robolectric leaves out: the API stand-in on loopback with the
 * app's settings pointed at it, the device's ANDROID_ID, the app's services built and bound or
 * started when the app asks, and the user's answer to the VPN consent.
 */
public final class AppHost {
    public static ApiServer server;
    public static ServiceController<CharonVpnService> charon;

    /** Runs before the app's own start. */
    public static void prepare(Application app) {
        try {
            if (server == null) {
                server = new ApiServer(0);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.setLifetime("30");
        server.setMax(100);
        String url = "http://127.0.0.1:" + server.getPort();
        prefs().edit().putString("baseUrl" + UserAPI.VERSION, url).putString("ipUrl", url + "/get").apply();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
            UUID.randomUUID().toString().replace("-", "").substring(16));
        charon = null;
        // Each test is a new process: the rating library's singleton must not keep an old context.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        // The progress circle spins forever: frames run only when a test moves the clock.
        ShadowChoreographer.setPaused(true);
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(FishConnectActivity.MY_PREFS_NAME, 0);
    }

    /** Starts the app's launcher activity as the system does. */
    public static FishConnectActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        VpnStateService state = Robolectric.buildService(VpnStateService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, VpnStateService.class), state.onBind(null));
        FishConnectActivity activity = Robolectric.buildActivity(FishConnectActivity.class).setup().get();
        pump(activity);
        return activity;
    }

    /** Runs what is due on the main thread and does the host's part of what the app asked. */
    public static void pump(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult consent = shadow.peekNextStartedActivityForResult();
        if (consent != null && consent.intent.getComponent() == null && consent.intent.getAction() == null) {
            shadow.getNextStartedActivityForResult();
            ShadowVpnService.setPrepareResult(null);
            shadow.receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (charon == null) {
                charon = Robolectric.buildService(CharonVpnService.class, intent).create();
            }
            charon.withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every view below root, in the order they are drawn. */
    public static List<View> views(View root) {
        List<View> out = new ArrayList<View>();
        out.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** Waits until the background tasks started so far have run. */
    public static void drainTasks() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            assertTrue("timed out", done.await(15, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that activity asked for, as the system does. */
    public static <T extends Activity> T next(Activity activity, Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Pumps until done holds; fails after 15 s. */
    public static void await(Activity activity, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump(activity);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
