/*
 * Opens the feedback page in ShowInfoBrowserActivity, passing the URL from
 * PayUrlBuilder.getFeedbackUrl under the code_visit_url extra; both entry points return 0.
 */
package com.cloud.reader.zone.ndaction;

import android.content.Intent;
import android.webkit.WebView;

import com.cloud.reader.common.PayUrlBuilder;
import com.cloud.reader.zone.ShowInfoBrowserActivity;

/**
 * 意见反馈
 */
public class FeedBackNdAction  extends BaseNdAction {

    @Override
    protected int runWithView(WebView webView, ActionRequest request) {
        return runWithoutView(request, false);
    }

    @Override
    protected int runWithoutView(ActionRequest request, boolean fromWeb) {
        super.runWithoutView(request, fromWeb);
        Intent intent = new Intent(getActivity(), ShowInfoBrowserActivity.class);
        // The URL is fetched on each call and not held in this class.
        intent.putExtra("code_visit_url", PayUrlBuilder.getFeedbackUrl());
        getActivity().startActivity(intent);
        return 0;
    }
}
