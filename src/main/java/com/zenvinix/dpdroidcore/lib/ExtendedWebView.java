/*
 * A WebViewClient that shows a progress bar from page start to page finish and loads every
 * followed link in the same WebView.
 */
package com.zenvinix.dpdroidcore.lib;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Keeps links inside the in-app browser and shows the page's progress bar while a page loads.
 */
public class ExtendedWebView extends WebViewClient {
    private final ProgressBar _pBar;

    public ExtendedWebView(ProgressBar pBar) {
        _pBar = pBar;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // A null bar is allowed; the page then loads without any progress indicator.
        if (_pBar != null) _pBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (_pBar != null) _pBar.setVisibility(View.GONE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        // Returning true after loading the link itself keeps the navigation in this view instead
        // of handing it to another app.
        return true;
    }
}
