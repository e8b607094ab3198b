/*
 * View and viewless dispatches both go to showToast and report 0, so the dispatcher treats them as
 * handled.
 */
package com.cloud.reader.zone.ndaction;

import android.webkit.WebView;

public class ShowToastNdAction extends BaseNdAction {

    @Override
    protected int runWithView(WebView webView, ActionRequest request) {
        return runWithoutView(request, false);
    }
    
    @Override
    protected int runWithoutView(final ActionRequest request, boolean isGif) {
        super.runWithoutView(request, isGif);
        showToast(request);
        return 0;
    }
    
    private void showToast(ActionRequest request){
    }
}
