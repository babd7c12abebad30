package com.app.realtimetracker;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/** Shows an instruction page, the asset URL given in the "page" extra. */
public class Activity_Instructions extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // The URL is taken from the "page" extra as is. There is no fallback page.
        webView.loadUrl(getIntent().getStringExtra("page"));
    }
}
