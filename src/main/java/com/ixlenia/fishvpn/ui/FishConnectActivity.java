/*
 * Runs the VPN main screen: one button connects or disconnects, and a second button opens server
 * selection. onCreate binds to VpnStateService, and every state change comes back through
 * stateChanged into updateView, which redraws the button and label. A connect request builds a
 * profile Bundle, gets the system's VPN consent through prepareVpnService, then starts
 * CharonVpnService from onActivityResult with that Bundle as extras. Interstitial ads are shown
 * shortly after each connect or disconnect. Connection may also wait up to about 10 s for an ad to
 * load. A user is registered or logged in on start, and a stay-connected timer disconnects after a
 * stored number of minutes.
 */
package com.ixlenia.fishvpn.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixlenia.fishvpn.R;
import com.ixlenia.fishvpn.api.UserAPI;
import com.ixlenia.fishvpn.data.SelectAlgorithm;
import com.ixlenia.fishvpn.data.VpnProfile;
import com.ixlenia.fishvpn.data.VpnType;
import com.ixlenia.fishvpn.logic.CharonVpnService;
import com.ixlenia.fishvpn.logic.FishVPNApplication;
import com.ixlenia.fishvpn.logic.VpnStateService;
import com.ixlenia.fishvpn.utils.FishCustomTask;
import com.ixlenia.fishvpn.utils.Utils;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.github.jorgecastilloprz.listeners.FABProgressListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;
import hotchemi.android.rate.StoreType;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FishConnectActivity extends AppCompatActivity implements FABProgressListener,
    VpnStateService.VpnStateListener {

    /**
     * Name of the preferences file that every read and write in this screen uses, including
     * FishUUID, firstUse, lifetime and the selected server.
     */
    public static final String MY_PREFS_NAME = "FistVPNPrefs";
    /**
     * Default connection lifetime in minutes, stored as a string in the "lifetime" preference and
     * read by autoDisconnect.
     */
    public static final long DEFAULT_AUTO_DISCONNECT_TIME = 15L;
    public static final String TAG = "FishConnectActivity";
    public static final String DISCONNECT = "com.ixlenia.fishvpn.action.DISCONNECT";

    public static final boolean USE_BYOD = true;
    /**
     * Request code for the system VPN consent activity, handled in onActivityResult.
     */
    private static final int PREPARE_VPN_SERVICE = 0;

    private final static String DIALOG_TAG = "Dialog";
    private final static int SERVER_SELECT_RESULT_CODE = 1600;
    private static final String PROFILE_REQUIRES_PASSWORD = "com.ixlenia.fishvpn.MainActivity.REQUIRES_PASSWORD";

    private final static String PROFILE_NAME = "com.ixlenia.fishvpn.MainActivity.PROFILE_NAME";
    /**
     * Bound to the main looper, so the ad and auto-disconnect runnables posted here run on the UI
     * thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts poll ticks in waitAdsStartVPN. It is reset to 0 by updateView on DISABLED and
     * CONNECTED, so each new wait starts counting again.
     */
    private static int waitLoadAdsCount = 0;
    /**
     * Set by the interstitial listener when an ad loads and cleared when one is closed. The
     * polling timer reads it from its own thread.
     */
    private static boolean isAdsLoaded = false;
    /**
     * The pending auto-disconnect. Static like the handler, so a new schedule from any instance
     * replaces it.
     */
    private static Runnable autoDisconnectTask;

    private Drawer drawer = null;
    private VpnStateService mService;
    private FABProgressCircle fabProgressCircle;
    private TextView textView;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    /**
     * True from a connect click until updateView sees DISABLED or CONNECTED. While it is set, a
     * button click is handled as a stop, not as a second start.
     */
    private boolean taskRunning;
    /**
     * Stops setupUserWhenConnected from starting another registration while one is pending.
     */
    private boolean registering;
    /**
     * Profile extras kept between prepareVpnService and the consent result, because the system
     * dialog returns no data.
     */
    private Bundle mProfileInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Initialize View
        setContentView(R.layout.fish_activity_main);
        //Initialize Vpn

        Utils.importCaByName(getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE), getAssets());

        //Initialize ToolBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Initialize Menu Items
        String[] drawerTitles = getResources().getStringArray(R.array.planets_array);
        // The string array must have exactly four entries. The builder below reads items 0 to 3,
        // and the icon array has only four icons.
        IDrawerItem[] drawerItem = new PrimaryDrawerItem[drawerTitles.length];

        Integer[] drawerItemIcons = {R.drawable.ic_lightbulb_outline_yellow_600_48dp, R.drawable.ic_favorite_border_red_600_48dp, R.drawable.ic_help_blue_600_48dp,
            R.drawable.ic_info_outline_orange_600_48dp};

        for (int i = 0; i < drawerTitles.length; i++) {
            // The identifier is the array index, and onItemClick branches on it.
            drawerItem[i] = new PrimaryDrawerItem().withName(drawerTitles[i]).withIcon(drawerItemIcons[i]).withIdentifier(i).withSelectable(false);
        }

        drawer = new DrawerBuilder()
            .withActivity(this)
            .withToolbar(toolbar)
            .withHeader(R.layout.header)
            .withTranslucentStatusBar(false)
            .withActionBarDrawerToggleAnimated(true)
            .addDrawerItems(drawerItem[0], drawerItem[1], drawerItem[2], drawerItem[3],
                new SectionDrawerItem().withName(R.string.app_version))
            .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                @Override
                public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                    if (drawerItem != null) {
                        Intent intent = null;
                        if (drawerItem.getIdentifier() == 0) {

                            intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "support@mail.example", null));
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Which can I help you");
                            String uuid = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE)
                                .getString("FishUUID", null);
                            String information = "ID: " + uuid +"\n"+" Version: 1.04" +"\n"+"Model: "+ Utils.getDeviceName();
                            intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n " + information);
                            intent = Intent.createChooser(intent, "Send email...");
                        } else if (drawerItem.getIdentifier() == 1) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "market://details?id=" + FishVPNApplication.getContext().getPackageName()));
                        } else if (drawerItem.getIdentifier() == 2) {
                            intent = new Intent(FishConnectActivity.this,
                                WebViewActivity.class);
                        } else if (drawerItem.getIdentifier() == 3) {
                            intent = new Intent(FishConnectActivity.this,
                                FishAboutActivity.class);
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    // Returning false leaves the click unconsumed, so the drawer's default
                    // handling still runs.
                    return false;
                }
            })
            .withSavedInstance(savedInstanceState)
            .withShowDrawerOnFirstLaunch(false)
            .build();

        if (savedInstanceState == null) {
            // On a fresh start, clears any selection without firing the click listener, so no item
            // looks chosen. A recreated screen keeps the state restored by withSavedInstance.
            drawer.setSelection(-1, false);
        }
        fabProgressCircle = findViewById(R.id.fabProgressCircle);
        attachListeners();

        //Bind Vpn Service
        bindService(new Intent(this, VpnStateService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        //Retrieve User Information if not exist Create One.
        this.setupUser();

        Button select_button = findViewById(R.id.vpn_select);
        select_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(FishConnectActivity.this, ServerListActivity.class);
                // The result returns through onActivityResult with "flag" and "name" extras.
                startActivityForResult(myIntent, SERVER_SELECT_RESULT_CODE);
            }
        });

        textView = findViewById(R.id.vpn_status);
        this.setupButton();


        MobileAds.initialize(this, "ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // After an interstitial is closed, a fresh one is requested at once, so the next connect
        // or disconnect has one ready.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                isAdsLoaded = false;
            }

            @Override
            public void onAdLoaded() {
                isAdsLoaded = true;
            }

        });

        String isFirst = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).
            getString("firstUse", null);
        // firstUse is written only by startAds. Before the first connect attempt, no banner ad is
        // requested.
        if (isFirst != null) {
            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdClosed() {
                }
            });
        }

        AppRate.with(this)
            .setStoreType(StoreType.GOOGLEPLAY)
            .setInstallDays(2)
            .setLaunchTimes(5)
            .setRemindInterval(2)
            .setShowLaterButton(true)
            .setDebug(false)
            .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
                @Override
                public void onClickButton(int which) {
                    Log.d(FishConnectActivity.class.getName(), Integer.toString(which));
                }
            })
            .monitor();

        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Requests an interstitial each time the screen becomes visible.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        if (mService != null) {
            try {
                // Passes false so that only the visuals are refreshed. The progress circle is not
                // hidden and no auto-disconnect is scheduled.
                updateView(false);
            } catch (NullPointerException ignored) {

            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters and unbinds only after the service was connected, since mService is set only
        // in onServiceConnected.
        if (mService != null) {
            mService.unregisterListener(this);
            unbindService(mServiceConnection);
        }
    }

    /**
     * Finds all buttons and set the corresponding listeners.
     */
    private void attachListeners() {
        fabProgressCircle.attachListener(this);

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Check whether START or END Button is clicked
                boolean connectedFlag = (mService != null &&
                    (mService.getState() == VpnStateService.State.CONNECTED ||
                        mService.getState() == VpnStateService.State.CONNECTING));

                // A start runs only when no connect is pending and the service is neither
                // CONNECTED nor CONNECTING. Any other click, including one during a pending start,
                // disconnects.
                if (!taskRunning && !connectedFlag) {
                    //START BUTTON is clicked
                    //Show Progress
                    fabProgressCircle.show();

                    //Start Vpn
                    String isFirst = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).
                        getString("firstUse", null);
                    //Start VPN Connection
                    if (isFirst == null) {
                        // On first use, connects at once without waiting for an ad. startAds then
                        // records firstUse and shows the ad after 5 s.
                        startVPN(isFirst);
                    } else {
                        if (mInterstitialAd.isLoaded()) {
                            //Start VPN Connection
                            startVPN(isFirst);
                        } else {
                            FloatingActionButton fab = findViewById(R.id.fab);
                            // Shows the connecting look right away, because the real connect may
                            // be held back for up to about 10 s.
                            connection(fab);
                            taskRunning = true;
                            //Wait for Ads
                            waitAdsStartVPN(isFirst);
                        }
                    }
                } else {
                    //STOP BUTTON is clicked

                    //DISCONNECT VPN CONNECTION
                    fabProgressCircle.show();
                    disconnect();
                    // The "no" argument is not null, so firstUse is left as it is and the ad is
                    // tried after 500 ms.
                    startAds(500, "no");
                }
            }
        });
    }

    /**
     * Polls every 2 s, first after 2 s. It starts the VPN once an ad has loaded or on the fifth
     * tick, so at most about 10 s after the click. The task polls on the Timer's own thread and
     * starts the VPN on the UI thread.
     */
    private void waitAdsStartVPN(final String isFirst) {
        final Timer timer = new Timer();
        TimerTask waitAdsToStart = new TimerTask() {
            @Override
            public void run() {
                // Ticks run at 2, 4, 6, 8 and 10 s. With no ad loaded, the count reaches 5 on the
                // 10 s tick, and the VPN starts then.
                waitLoadAdsCount++;
                boolean startVPNFlag = waitLoadAdsCount >= 5 || isAdsLoaded;
                if (startVPNFlag) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startVPN(isFirst);
                        }
                    });
                    // Cancelling from inside run stops further ticks once the start has been
                    // handed to the UI thread.
                    timer.cancel();
                    timer.purge();
                }
            }
        };
        timer.schedule(waitAdsToStart, 2000, 2000);
    }

    private void startVPN(String isFirst) {
        // Checks the state again, because during an ad wait the connection may already have
        // started elsewhere.
        if (mService == null || (mService.getState() != VpnStateService.State.CONNECTED &&
            mService.getState() != VpnStateService.State.CONNECTING)) {
            //Start The VPN Connection Here
            startDefaultVpnProfile(true);
            // Kept true until updateView sees CONNECTED or DISABLED.
            taskRunning = true;
            //Start the ADS
            startAds(800, isFirst);
        }
    }

    /**
     * Start & Show the ADS
     *
     * @param delay   delay in milliseconds before the ad is shown
     * @param isFirst null on first use
     */
    private void startAds(final long delay, String isFirst) {
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        // Example: startVPN on a later use passes 800, so the ad is tried after 800 ms, then once
        // more at 6800 ms.
        long delayTime = delay;
        //On first use, remember it and wait longer before showing the ad
        if (isFirst == null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("firstUse", "firstUse");
            editor.apply();
            // On first use, the given delay is replaced by 5000 ms, and the flag written above
            // turns later calls into normal ones.
            delayTime = 5 * 1000;
        }

        loopShowAds(delayTime);
    }

    /**
     * Tries the interstitial once after the given delay and, if it is not loaded yet, once more 6
     * s later. After that it gives up without further retries.
     */
    private void loopShowAds(final long delay) {

        Runnable second = new Runnable() {
            @Override
            public void run() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    Log.d("TAG", "\n---s-----\n");
                }
            }
        };

        Runnable first = new Runnable() {
            @Override
            public void run() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    // Posts the second attempt, which only logs if the ad is still not loaded.
                    handler.postDelayed(second, 6000);
                    Log.d("TAG", "\n---f-----\n");
                }
            }
        };

        handler.postDelayed(first, delay);
    }

    @Override
    public void onFABProgressAnimationEnd() {
        // Finishes the progress circle's completion animation when its arc animation ends.
        fabProgressCircle.onArcAnimationComplete();
    }

    /**
     * @details Retrieve User Profile from sharedPreferences
     */
    private void setupUser() {
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        String uuid = prefs.getString("FishUUID", null);
        // A stored FishUUID means registration succeeded before, so only login is needed.
        if (uuid != null) {
            //User Exist Log In
            login(prefs, uuid);
        } else {
            //New user: set up default servers and register
            UserAPI uApi = new UserAPI();
            // New users get the default server list before registering.
            uApi.setupDefaultServers(this);
            register(prefs);
        }
    }

    /**
     * Called on every CONNECTED state. It registers a user only if no FishUUID is stored yet and
     * no registration of this screen is under way.
     */
    private void setupUserWhenConnected() {
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        String uuid = prefs.getString("FishUUID", null);
        // Covers a registration that failed at startup: the next successful connection tries again
        // if no retry is already pending.
        if (uuid == null && !registering) {
            //User not registered yet
            register(prefs);
        }
    }

    /**
     * Runs the login request in the background and passes the returned JSON to
     * Utils.setupSystemControl, which applies it to the preferences.
     */
    public void login(final SharedPreferences prefs, final String name) {
        FishCustomTask mTask = new FishCustomTask(FishConnectActivity.this) {
            @Override
            protected Long doInBackground(Void... voids) {
                UserAPI uApi = new UserAPI();
                JSONObject s = uApi.userLogin(prefs, getContext(), name);
                Utils.setupSystemControl(prefs, s);
                return null;
            }
        };

        mTask.execute();
    }

    public void register(final SharedPreferences prefs) {
        // The device's ANDROID_ID is the user id. It is stored as FishUUID once registration
        // succeeds.
        final String uniqueID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        registering = true;
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                UserAPI uApi = new UserAPI();
                boolean registered = uApi.userRegister(prefs, uniqueID);
                if (registered) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("FishUUID", uniqueID);
                    editor.apply();
                    // Logs in straight after a successful registration, with the same id.
                    login(prefs, uniqueID);
                } else {
                    //Retry registration later
                    Timer timer = new Timer();
                    TimerTask tt = new TimerTask() {
                        @Override
                        public void run() {
                            register(prefs);
                        }
                    };

                    // If registration fails, it is tried again after 6 * 60 * 1000 = 360000 ms (6
                    // minutes) on a new Timer, and it keeps retrying on each failure.
                    timer.schedule(tt, 6 * 60 * 1000);
                }
                return null;
            }

        }.execute();


    }


    /**
     * SETUP the current VPN Connection Selection Button
     */
    private void setupButton() {
        String flag_code;
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        // The country code and name are stored by the selection flow. Without a code, the button
        // keeps its default text.
        flag_code = prefs.getString("SelectedServerCountryCode", null);

        if (flag_code != null) //SHOW THE CURRENT LOCATION CHOSEN
        {
            String name = prefs.getString("SelectedServerName", null);
            refreshButton(flag_code, name);
        } else
        //SHOW THE DEFAULT BUTTON
        {
            refreshButton("default_flag", null);
        }
    }

    /**
     * Refresh the Button with the new location
     *
     * @param flag_code The country code
     */
    private void refreshButton(String flag_code, String name) {
        Context ctx = FishVPNApplication.getContext();
        Resources resources = getResources();
        // flag_code names a drawable in this package. With no match (India's "in" can't be a
        // resource name), getIdentifier returns 0 and the earth icon stands in.
        int resourceId = resources.getIdentifier(flag_code, "drawable", ctx.getPackageName());
        // Fallback icon for any flag_code that has no matching drawable.
        if (resourceId == 0) resourceId = R.drawable.earth;

        Drawable img = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            img = ResourcesCompat.getDrawable(getResources(), resourceId, null);
        } else {
            //noinspection deprecation
            img = resources.getDrawable(resourceId);
        }
        int h = img.getIntrinsicHeight();
        int w = img.getIntrinsicWidth();

        // Set bounds width  and height according to the bounds
        img.setBounds(0, 0, w / 6, h / 6);

        Button select_button = findViewById(R.id.vpn_select);
        select_button.setCompoundDrawables(img, null, null, null);

        // A null name keeps the button's current text.
        if (name != null) {
            select_button.setText(name);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //add the values which need to be saved from the drawer to the bundle
        outState = drawer.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        //close the drawer first and if the drawer is closed close the activity
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    public void startDefaultVpnProfile(boolean foreground) {
        // SelectAlgorithm picks the profile from the stored preferences.
        VpnProfile profile = SelectAlgorithm.getUserProfile(getApplicationContext(),
            getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE));
        startVpnProfile(profile, foreground);
    }

    public void startVpnProfile(VpnProfile profile, boolean foreground) {
        Bundle bundle = new Bundle();
        // These keys become CharonVpnService extras through mProfileInfo. The password-required
        // flag is true when the profile's VPN type has the USER_PASS feature.
        bundle.putLong("_id", profile.getId());
        bundle.putString("username", profile.getUsername());
        bundle.putString("password", profile.getPassword());
        bundle.putBoolean(PROFILE_REQUIRES_PASSWORD, profile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
        bundle.putString(PROFILE_NAME, profile.getName());

        // Nothing is started while a connection is CONNECTED or CONNECTING.
        if (mService == null || (mService.getState() != VpnStateService.State.CONNECTED &&
            mService.getState() != VpnStateService.State.CONNECTING)) {
            prepareVpnService(bundle);
        }
    }

    /**
     * Sends an already built Bundle straight to preparation without the state check.
     */
    private void startVpnProfile(Bundle bundle) {
        prepareVpnService(bundle);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((VpnStateService.LocalBinder) service).getService();
            // Once registered, each state change calls stateChanged on this screen.
            mService.registerListener(FishConnectActivity.this);
        }
    };

    private void disconnect() {
        // Disconnects only from CONNECTED or CONNECTING. In any other state, the call does
        // nothing.
        if (mService != null && (mService.getState() == VpnStateService.State.CONNECTED ||
            mService.getState() == VpnStateService.State.CONNECTING)) {
            mService.disconnect();
        }
    }


    protected void prepareVpnService(Bundle data) {
        Intent intent;
        try {
            // VpnService.prepare returns an Intent when the user must still approve this app as a
            // VPN, and null when approval already exists.
            intent = VpnService.prepare(this);
        } catch (IllegalStateException ex) {
            /* this happens if the always-on VPN feature is activated */
            VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported_during_lockdown);
            return;
        } catch (NullPointerException ex) {
            VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported);
            return;
        }
        // Stored only after prepare succeeds. If an error dialog is shown, the earlier Bundle
        // stays in place.
        mProfileInfo = data;
        if (intent != null) {
            try {
                startActivityForResult(intent, PREPARE_VPN_SERVICE);
            } catch (ActivityNotFoundException ex) {
                /* the system's VPN confirmation dialog is not available */
                VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported);
            }
        } else {
            // Consent is already held, so the result step runs directly, as if the dialog had been
            // approved.
            onActivityResult(PREPARE_VPN_SERVICE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PREPARE_VPN_SERVICE: {
                // A denied dialog, or a result with no stored profile, never starts the service.
                if (resultCode == RESULT_OK && mProfileInfo != null) {
                    Intent intent = new Intent(this, CharonVpnService.class);
                    intent.putExtras(mProfileInfo);
                    startService(intent);
                } else if (mService != null) {
                    // No state change follows a canceled dialog, so show DISABLED again here.
                    updateView(true);
                }
                break;
            }
            case SERVER_SELECT_RESULT_CODE: {
                if (resultCode == RESULT_OK) {
                    // Drops any current connection after a new server is chosen, and shows the
                    // chosen flag and name.
                    String flag = data.getStringExtra("flag");
                    String name = data.getStringExtra("name");
                    refreshButton(flag, name);
                    disconnect();
                }
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    @Override
    public void stateChanged() {
        // Passes true so a real state change hides the progress circle and, on CONNECTED,
        // schedules the auto-disconnect.
        updateView(true);
    }

    public void updateView(Boolean isNeedDisconnect) {
        // Does nothing until onCreate has found both views.
        if (fabProgressCircle == null || textView == null) {
            return;
        }
        // mService must be non-null here. Every caller checks for null first or runs only after
        // binding.
        VpnStateService.State state = mService.getState();

        FloatingActionButton start_end_button = findViewById(R.id.fab);
        switch (state) {
            case DISABLED:
                if (isNeedDisconnect) {
                    fabProgressCircle.hide();
                }
                textView.setTextColor(Color.parseColor("#757575"));
                textView.setText(R.string.disconnect);
                start_end_button.setImageDrawable(getFishDrawable(R.drawable.power_off, getResources()));
                start_end_button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(),
                    R.color.gray)));
                taskRunning = false;
                // Both DISABLED and CONNECTED end a pending start and reset the ad poll count for
                // the next click.
                waitLoadAdsCount = 0;
                break;
            case CONNECTING:
                // show the connecting state
                connection(start_end_button);
                break;
            case CONNECTED:
                if (isNeedDisconnect) {
                    fabProgressCircle.hide();
                }
                textView.setTextColor(Color.parseColor("#2ecc71"));
                textView.setText(R.string.state_connected);
                start_end_button.setImageDrawable(getFishDrawable(R.drawable.power_on, getResources()));
                start_end_button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(),
                    R.color.green_lighten_5)));
                taskRunning = false;
                if (isNeedDisconnect) {
                    // Only calls that come from a state change schedule the timer, so a refresh
                    // from onStart does not restart it.
                    autoDisconnect();
                }
                waitLoadAdsCount = 0;
                // Each CONNECTED state also retries user registration if the user is still
                // unregistered.
                setupUserWhenConnected();
                break;
            // DISCONNECTING leaves taskRunning unchanged.
            case DISCONNECTING:
                textView.setTextColor(Color.parseColor("#3498db"));
                textView.setText(R.string.state_disconnecting);
                start_end_button.setImageDrawable(getFishDrawable(R.drawable.power_off, getResources()));
                break;
        }

    }

    /**
     * Shared by the CONNECTING state and by the wait-for-ads path, so both show the same look.
     */
    private void connection(FloatingActionButton start_end_button) {
        start_end_button.setImageDrawable(getFishDrawable(R.drawable.power_connect, getResources()));
        textView.setTextColor(Color.parseColor("#3498db"));
        textView.setText(R.string.state_connecting);
    }

    /**
     * Loads through ResourcesCompat on Lollipop and later, and through the older Resources call
     * before it.
     */
    private Drawable getFishDrawable(int id, Resources resources) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ResourcesCompat.getDrawable(getResources(), id, null);
        }
        return resources.getDrawable(id);
    }

    /**
     * Auto Disconnected VPN
     */
    private void autoDisconnect() {
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        // The lifetime is in minutes, stored as a string. A value that is not a number makes
        // Long.valueOf throw NumberFormatException.
        String lifetime = prefs.getString("lifetime", String.valueOf(DEFAULT_AUTO_DISCONNECT_TIME));
        Runnable r = new Runnable() {
            public void run() {
                disconnect();
                // Refreshes with false so this timed disconnect doesn't schedule itself again.
                if (mService != null) {
                    try {
                        updateView(false);
                    } catch (NullPointerException ignored) {
                    }
                }
            }
        };
        //min -> secs -> mills
        // Example: the default "15" gives 15 * 1000 * 60 = 900000 ms.
        long mills = Long.valueOf(lifetime) * 1000L * 60L;
        // Removes the pending task before posting, so only one auto-disconnect is queued at a
        // time. Each new CONNECTED state restarts the full lifetime.
        handler.removeCallbacks(autoDisconnectTask);
        autoDisconnectTask = r;
        handler.postDelayed(r, mills);
    }


    /**
     * Dialog shown if VPN Services is not supported.
     */
    public static class VpnNotSupportedError extends AppCompatDialogFragment {
        static final String ERROR_MESSAGE_ID = "com.ixlenia.fishvpn.VpnNotSupportedError.MessageId";

        /**
         * The message id travels in the fragment arguments, so a dialog that is recreated still
         * shows the same text.
         */
        public static void showWithMessage(AppCompatActivity activity, int msgid) {
            Bundle bundle = new Bundle();
            bundle.putInt(ERROR_MESSAGE_ID, msgid);

            VpnNotSupportedError dialog = new VpnNotSupportedError();
            dialog.setArguments(bundle);
            dialog.show(activity.getSupportFragmentManager(), FishConnectActivity.DIALOG_TAG);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads the message id set by showWithMessage. The dialog cannot be cancelled, so only
            // OK closes it.
            int msgid = getArguments().getInt(ERROR_MESSAGE_ID);
            return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.vpn_not_supported_title)
                .setMessage(msgid)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create();
        }
    }
}
