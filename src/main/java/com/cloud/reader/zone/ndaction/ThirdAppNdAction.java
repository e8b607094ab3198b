/*
 * Reads third-party app parameters from the request and branches on the numeric action_type. Both
 * perform paths report 0, whichever branch runs.
 */
package com.cloud.reader.zone.ndaction;

import android.webkit.WebView;

public class ThirdAppNdAction extends BaseNdAction {
    
    @Override
    protected int runWithView(WebView webView, ActionRequest request) {
        return runWithoutView(request, false);
    }
    
    @Override
    protected int runWithoutView(final ActionRequest request, boolean isGif) {
        super.runWithoutView(request, isGif);
        handleThirdApp(request);
        return 0;
    }

    private void handleThirdApp(ActionRequest request) {

        final String actionType = request.getExtendParameter("action_type");
        final String softwareName = request.getExtendParameter("software_name");
        final String appUrl = request.getExtendParameter("app_url");
        final String packagename = request.getExtendParameter("packagename");
        final String callback = request.getExtendParameter("callback");
        final String tipStr = request.getExtendParameter("tipstr");

        // A missing or non-numeric action_type makes parseInt throw NumberFormatException, which
        // ends handling early while the caller still returns 0.
        int type;
        try {
            type = Integer.parseInt(actionType);
        } catch (NumberFormatException e) {
            return;
        }
        switch (type) {
            case 1: {
                break;
            }
            case 2: {
                break;
            }
        }
    }
}
