/*
 * Opens FavoritesActivity with no extras; both entry points return 0.
 */
package com.cloud.reader.zone.ndaction;

import android.content.Intent;
import android.webkit.WebView;

import com.cloud.reader.favorite.FavoritesActivity;

public class HistoryNdAction extends BaseNdAction {

    @Override
    protected int runWithView(WebView webView, ActionRequest request) {
        return runWithoutView(request, false);
    }

    @Override
    protected int runWithoutView(ActionRequest request,
                                 boolean fromWeb) {
        // The base call always gets false for fromWeb, whatever the caller passed in.
        super.runWithoutView(request, false);
        final Intent intent = new Intent(getActivity(), FavoritesActivity.class);
        getActivity().startActivity(intent);
        return 0;
    }
}
