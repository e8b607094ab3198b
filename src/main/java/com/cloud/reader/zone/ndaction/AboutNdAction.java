/*
 * Opens the about screen: both entry points end by starting AboutActivity from the current
 * activity and returning 0.
 */
package com.cloud.reader.zone.ndaction;

import android.content.Intent;
import android.webkit.WebView;

import com.cloud.reader.AboutActivity;

/**
 * 关于我们.
 */
public class AboutNdAction extends BaseNdAction {

    @Override
    protected int runWithView(WebView webView, ActionRequest request) {
        // The web view is not needed, so this delegates to the view-less path with fromWeb false.
        return runWithoutView(request, false);
    }

    @Override
    protected int runWithoutView(ActionRequest request, boolean fromWeb) {
        super.runWithoutView(request, fromWeb);
        Intent intent = new Intent(getActivity(), AboutActivity.class);
        getActivity().startActivity(intent);
        return 0;
    }

}
