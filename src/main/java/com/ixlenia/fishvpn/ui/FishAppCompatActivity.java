package com.ixlenia.fishvpn.ui;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;

import com.mikepenz.materialdrawer.Drawer;

/**
 * Base of the app's secondary screens: keeps their drawer and colours their action bar.
 */
public class FishAppCompatActivity extends AppCompatActivity {
    protected Drawer drawer = null;

    public void setActionBarColor(int color) {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
    }
}
