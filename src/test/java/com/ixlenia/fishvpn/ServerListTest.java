/*
 * Opens the server list from a logged-in main screen and checks its rows, picking a server,
 * refusal of a full server and refresh. open() adds Atlantis (country zz, count 60) to the cached
 * list and saves sid 7002 before clicking the server button, so every test starts from six rows.
 */
package com.ixlenia.fishvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlenia.fishvpn.api.UserAPI;
import com.ixlenia.fishvpn.data.ServerList;
import com.ixlenia.fishvpn.ui.FishConnectActivity;
import com.ixlenia.fishvpn.ui.ServerListActivity;
import com.ixlenia.fishvpn.utils.ACache;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The server list screen, opened from the main screen's server button.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    private FishConnectActivity main;
    private ServerListActivity screen;
    private ListView list;

    @Before
    public void open() throws Exception {
        main = AppHost.launch();
        // Waiting for lifetime means login has finished and the server list is in the cache that
        // the next lines edit.
        AppHost.await(main, () -> AppHost.prefs().getString("lifetime", null) != null);
        ACache cache = ACache.get(main);
        JSONArray servers = cache.getAsJSONArray(ServerList.VPN_LIST_KEY);
        servers.put(new JSONObject("{ip:'127.0.0.9',con:Atlantis,ci:'',co:zz,sid:'7009',st:0,c:60}"));
        cache.put(ServerList.VPN_LIST_KEY, servers);
        AppHost.prefs().edit().putString("SelectedServerSid", "7002").apply();
        main.findViewById(R.id.vpn_select).performClick();
        screen = AppHost.next(main, ServerListActivity.class);
        list = (ListView) screen.findViewById(R.id.serverList);
    }

    private View row(int position) {
        // With a null convertView the adapter has to build a new row on each call, so no row is
        // reused between asserts.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int flagColor(View row) {
        // RoundedImageView keeps its image as a RoundedDrawable; the source bitmap is the flag
        // before rounding.
        RoundedDrawable flag = (RoundedDrawable) ((RoundedImageView) row.findViewById(R.id.item_img)).getDrawable();
        return flag.getSourceBitmap().getPixel(48, 48);
    }

    @Test
    public void listsServersByLoad() {
        // Ascending load: Atlantis (count 60) lands fourth, among the servers from the API.
        String[] names = {"Japan", "USA", "Germany", "Atlantis", "UK", "France"};
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(row(i), R.id.item_name));
        }
        assertEquals("Tokyo", text(row(0), R.id.item_city));
        assertEquals(Color.parseColor("#BC002D"), flagColor(row(0)));
        assertEquals(Color.parseColor("#1E88E5"), flagColor(row(3)));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.is_full).getVisibility());
        // Only the last, most loaded row shows the full marker.
        assertEquals(View.VISIBLE, row(5).findViewById(R.id.is_full).getVisibility());
        // Row 2 gets the grey background and row 1 plain white, with sid 7002 saved in open().
        assertEquals(Color.parseColor("#f5f5f5"), ((ColorDrawable) row(2).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) row(1).getBackground()).getColor());
    }

    @Test
    public void pickReturnsToMainScreenAndDropsConnection() {
        // Connecting first lets the test see that a new pick drops the tunnel again.
        main.findViewById(R.id.fab).performClick();
        TextView status = (TextView) main.findViewById(R.id.vpn_status);
        AppHost.await(main, () -> status.getText().toString().equals("Connected"));

        list.performItemClick(row(1), 1, 1);
        assertTrue(screen.isFinishing());
        // Robolectric does not pass the finished screen's result back by itself, so it is handed
        // to main's onActivityResult here.
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Button button = (Button) main.findViewById(R.id.vpn_select);
        // The label joins country and city with " - ", as with India - Guntur in FishStartTest.
        assertEquals("USA - New York", button.getText().toString());
        assertEquals(Color.parseColor("#3C3B6E"), ((BitmapDrawable) button.getCompoundDrawables()[0]).getBitmap().getPixel(48, 48));
        assertEquals("7001", AppHost.prefs().getString("SelectedServerSid", null));
        AppHost.await(main, () -> status.getText().toString().equals("Disconnected"));
    }

    @Test
    public void fullServerIsRefused() {
        list.performItemClick(row(5), 5, 5);
        // The screen stays open, so the user can pick again.
        assertEquals("Server is full, please refresh!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void refreshReloadsTheList() {
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        // The fetched list replaces the cache edited in open(), so Atlantis drops out and five
        // rows remain; the progress dialog must be closed afterwards.
        AppHost.await(screen, () -> list.getAdapter().getCount() == 5);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refreshWithServerDownShowsError() {
        // Port 1 on loopback makes the refresh fail to reach the API.
        AppHost.prefs().edit().putString("baseUrl" + UserAPI.VERSION, "http://127.0.0.1:1").apply();
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        AppHost.await(screen, () -> "Refresh server failed...".equals(ShadowToast.getTextOfLatestToast()));
        // On failure the six rows already shown stay.
        assertEquals(6, list.getAdapter().getCount());
    }
}
