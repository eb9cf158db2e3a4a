/*
 * Drives the main screen's navigation drawer by its visible titles and checks what each tap
 * starts, then counts launches to see when the rating dialog first appears. The tap helper only
 * peeks at the started intent, so each step consumes that intent itself before the next tap;
 * otherwise the next peek would return the earlier one again.
 */
package com.ixlenia.fishvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixlenia.fishvpn.ui.FishAboutActivity;
import com.ixlenia.fishvpn.ui.FishConnectActivity;
import com.ixlenia.fishvpn.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The drawer's items and the rating prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Climbs from each TextView with exactly this title up to the RecyclerView's child, the row
     * that takes the click. With no match it returns whatever intent is still queued, or null.
     */
    private static Intent tap(FishConnectActivity activity, String title) {
        for (View view : AppHost.views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(title)) {
                while (!(view.getParent() instanceof RecyclerView)) {
                    view = (View) view.getParent();
                }
                view.performClick();
            }
        }
        return shadowOf(activity).peekNextStartedActivity();
    }

    @Test
    public void eachItemStartsItsScreen() {
        FishConnectActivity activity = AppHost.launch();
        AppHost.await(activity, () -> AppHost.prefs().getString("FishUUID", null) != null);

        Intent chooser = tap(activity, "Feedback");
        // Consuming the chooser and then finding nothing queued shows that Feedback starts exactly
        // one activity.
        shadowOf(activity).getNextStartedActivity();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The scheme-specific part is the address alone, without the scheme.
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        // The body carries the stored FishUUID, which is why the test first awaits that key.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("ID: " + AppHost.prefs().getString("FishUUID", null)));

        Intent rate = tap(activity, "Rate us");
        shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.ixlenia.fishvpn", rate.getDataString());

        tap(activity, "Help");
        // Help and About are checked on the activities AppHost.next gives back, not on intents.
        WebViewActivity help = AppHost.next(activity, WebViewActivity.class);
        WebView web = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(WebViewActivity.HELP_URL, shadowOf(web).getLastLoadedUrl());

        tap(activity, "About");
        FishAboutActivity about = AppHost.next(activity, FishAboutActivity.class);
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("FishVPN\nVersion 1.1.3", text.getText().toString());
    }

    @Test
    public void ratingPromptShowsAfterTwoDaysAndFiveLaunches() {
        AppHost.launch();
        assertNull(ShadowDialog.getLatestDialog());
        // Launch one ran with a fresh install date and showed nothing; setting the date three days
        // back (3 × 86,400,000 ms) meets the time rule, so only the launch count still holds the
        // prompt back.
        ratePrefs().edit().putLong("android_rate_install_date", System.currentTimeMillis() - 3 * 86400000L).apply();
        for (int i = 0; i < 3; i++) {
            AppHost.launch();
        }
        // After launches two to four there is still no dialog; the fifth launch is the first to
        // show one.
        assertNull(ShadowDialog.getLatestDialog());
        AppHost.launch();
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Uses the same file name and private mode as the rating prompt, so the date written here is
     * the one the prompt reads.
     */
    private static SharedPreferences ratePrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
    }
}
