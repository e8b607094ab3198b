/*
 * Opens FavoritesActivity with a favorites_amount extra taken from the request's history_amount
 * parameter; returns 0.
 */
package com.cloud.reader.zone.ndaction;

import android.content.Intent;
import android.webkit.WebView;

import com.cloud.reader.favorite.FavoritesActivity;
import com.cloud.reader.util.NumberUtils;

/**
 * 打开历史记录
 */
public class GetHistoryNdAction extends BaseNdAction {

    @Override
    protected int runWithView(WebView webView, ActionRequest request) {
        // The web view is not used, so this delegates to the view-less path with fromWeb false.
        return runWithoutView(request, false);
    }

    @Override
    protected int runWithoutView(ActionRequest request, boolean fromWeb) {
        super.runWithoutView(request, fromWeb);
        String param = request.getExtendParameter("history_amount");
        // Stays 0 unless NumberUtils.isNumeric accepts the parameter, e.g. "20" passes 20 while
        // "abc" or a missing value passes 0.
        int historyAmount = 0;
        if (NumberUtils.isNumeric(param)) {
            historyAmount = Integer.parseInt(param);
        }
        Intent intent = new Intent(getActivity(), FavoritesActivity.class);
        intent.putExtra("favorites_amount", historyAmount);
        getActivity().startActivity(intent);
        return 0;
    }

}
