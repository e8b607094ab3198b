/*
 * Goes back one page in the web view; with no history, it finishes the activity unless AppUtils
 * reports it as a reader activity. Always returns 0.
 */
package com.cloud.reader.zone.ndaction;

import android.webkit.WebView;

import com.cloud.reader.util.AppUtils;

/**
 * 后退一页.
 */
public class BackNdAction extends BaseNdAction {

    @Override
    public int runWithView(WebView webView, ActionRequest request) {
        super.runWithView(webView, request);
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (AppUtils.isNotReaderActivity(getActivity())) {
                getActivity().finish();
            }
        }
        return 0;
    }
}
