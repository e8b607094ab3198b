/*
 * Hands the request to a fresh DynamicNdAction bound to the same activity. With a web view it goes
 * through perform; without one it goes through run.
 */
package com.cloud.reader.zone.ndaction;

import android.webkit.WebView;

/**
 * 交由 DynamicNdAction 执行.
 */
public class AddNdAction extends BaseNdAction {
    @Override
    protected int runWithView(WebView webView, ActionRequest request) {
        super.runWithView(webView, request);
        // A new instance is made for each call because DynamicNdAction keeps the web view, message
        // and action URL in its fields.
        BaseNdAction action = new DynamicNdAction();
        action.setActivity(getActivity());
        return action.perform(webView, request, false);
    }

    @Override
    protected int runWithoutView(ActionRequest request, boolean fromWeb) {
        super.runWithoutView(request, fromWeb);
        BaseNdAction action = new DynamicNdAction();
        action.setActivity(getActivity());
        return action.run(request);
    }
}
