/*
 * Reopens the last-read item by creating a HistoryOpener for the current activity with a null
 * second argument and calling open; both entry points return 0.
 */
package com.cloud.reader.zone.ndaction;

import android.webkit.WebView;

import com.cloud.reader.common.HistoryOpener;

/**
 * 最后阅读
 */
public class LastReadNdAction extends BaseNdAction {

    @Override
    protected int runWithView(WebView webView, ActionRequest request) {
        return runWithoutView(request, false);
    }

    @Override
    protected int runWithoutView(ActionRequest request, boolean fromWeb) {
        super.runWithoutView(request, fromWeb);
        new HistoryOpener(getActivity(),null).open();
        return 0;
    }
}
