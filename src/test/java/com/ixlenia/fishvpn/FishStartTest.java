/*
 * Launches the main screen and, once login data has arrived, reads the status text, the server
 * button and the drawer names, printing them and asserting the fresh-install values. A second test
 * seeds a saved server before launch and checks the button's label and icon colour.
 */
package com.ixlenia.fishvpn;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixlenia.fishvpn.ui.FishConnectActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a user does and prints what its main screen shows. It is also the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
public class FishStartTest {

    @Test
    public void startShowsMainScreen() {
        FishConnectActivity activity = AppHost.launch();
        // lifetime is stored only from the login answer, so waiting on it means the start has gone
        // through to login.
        AppHost.await(activity, () -> AppHost.prefs().getString("lifetime", null) != null);

        String status = ((TextView) activity.findViewById(R.id.vpn_status)).getText().toString();
        String server = ((TextView) activity.findViewById(R.id.vpn_select)).getText().toString();
        List<String> drawer = new ArrayList<String>();
        // Names are gathered in view-tree order, so the list comparison also checks the drawer's
        // order.
        for (View view : AppHost.views(activity.getWindow().getDecorView())) {
            if (view.getId() == R.id.material_drawer_name) {
                drawer.add(((TextView) view).getText().toString());
            }
        }
        System.out.println("status: " + status);
        System.out.println("server button: " + server);
        System.out.println("drawer: " + drawer);
        assertEquals("Disconnected", status);
        assertEquals("Select location", server);
        assertEquals(Arrays.asList("Feedback", "Rate us", "Help", "About", "Version 1.1.3"), drawer);
    }

    @Test
    public void savedServerWithoutFlagShowsEarth() {
        // Seeded before launch so the activity reads them when it builds the button.
        AppHost.prefs().edit().putString("SelectedServerCountryCode", "in").putString("SelectedServerName", "India - Guntur").apply();
        Button button = (Button) AppHost.launch().findViewById(R.id.vpn_select);
        assertEquals("India - Guntur", button.getText().toString());
        // Only the pixel at (48, 48) is compared; #1E88E5 is the same colour ServerListTest
        // expects for its zz entry.
        assertEquals(Color.parseColor("#1E88E5"), ((BitmapDrawable) button.getCompoundDrawables()[0]).getBitmap().getPixel(48, 48));
    }
}
