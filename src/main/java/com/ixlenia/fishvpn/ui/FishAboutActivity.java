/*
 * Builds the whole screen in code, without a layout file: a single centered TextView showing the
 * app name and version strings on two lines.
 */
package com.ixlenia.fishvpn.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

import com.ixlenia.fishvpn.R;

/**
 * Shows the app's name and version.
 */
public class FishAboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(getString(R.string.app_name) + "\n" + getString(R.string.app_version));
        setContentView(text);
    }
}
