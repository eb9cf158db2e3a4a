/*
 * Builds its screen from a single WebView made in code, with no layout resource, and loads a page
 * bundled with the app into it.
 */
package com.ixlenia.fishvpn.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Shows the help page shipped in the assets.
 */
public class WebViewActivity extends AppCompatActivity {
    /**
     * The android_asset path makes WebView read the file from the app's assets.
     */
    public static final String HELP_URL = "file:///android_asset/help.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(HELP_URL);
    }
}
