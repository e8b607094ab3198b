package com.talvevik.android.env.webkit;

import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * A WebView's settings, skipping those that the running Android version no longer has or ignores.
 */
public class CompatWebViewSettings {
    private final WebSettings settings;

    private CompatWebViewSettings(WebSettings settings) {
        this.settings = settings;
    }

    public static CompatWebViewSettings get(WebView webView) {
        return new CompatWebViewSettings(webView.getSettings());
    }

    public void setBlockNetworkImage(boolean flag) {
        settings.setBlockNetworkImage(flag);
    }

    public void setSaveFormData(boolean save) {
        settings.setSaveFormData(save);
    }

    /**
     * Passwords are never saved from API 18 on; the call only matters before.
     */
    @SuppressWarnings("deprecation")
    public void setSavePassword(boolean save) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setSavePassword(save);
        }
    }

    /**
     * The application cache was removed in API 33.
     */
    @SuppressWarnings("deprecation")
    public void setAppCachePath(String appCachePath) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            settings.setAppCachePath(appCachePath);
        }
    }
}
