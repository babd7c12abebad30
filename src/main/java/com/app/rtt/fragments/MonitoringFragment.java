/*
 * Shows the web server's monitoring page in a WebView created in code, loading the HTTPS path that
 * WebApi builds for this context.
 */
package com.app.rtt.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lib.customtools.WebApi;

/** The monitoring page of the web server, shown in a web view. */
public class MonitoringFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(requireContext());
        // With a plain WebViewClient, links open inside this view instead of handing off to an
        // external browser.
        webView.setWebViewClient(new WebViewClient());
        // JavaScript is enabled because the page is loaded as a live web app.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(WebApi.getHttpsDomainPath(requireContext()));
        return webView;
    }
}
