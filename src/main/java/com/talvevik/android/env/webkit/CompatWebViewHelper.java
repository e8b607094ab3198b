package com.talvevik.android.env.webkit;

import android.webkit.WebView;

/**
 * Passes an activity's pause and resume on to its WebView; a null view is skipped.
 */
public final class CompatWebViewHelper {

    private CompatWebViewHelper() {
    }

    public static void onPause(WebView webView) {
        if (webView != null) {
            webView.onPause();
        }
    }

    public static void onResume(WebView webView) {
        if (webView != null) {
            webView.onResume();
        }
    }
}
