/*
 * Opens the settings screen when dispatched with a WebView and reports success.
 */
package com.cloud.reader.zone.ndaction;

import android.content.Intent;
import android.webkit.WebView;

import com.cloud.reader.setting.SettingEx;

public class SettingNdAction extends BaseNdAction {
    
    /**
     * Only the view path is overridden; without a view the base default -1 means failure.
     */
    @Override
    protected int runWithView(WebView webView, ActionRequest request) {
        super.runWithView(webView, request);

            Intent intent = new Intent(getActivity(), SettingEx.class);
            getActivity().startActivity(intent);
        
        return 0;
    }
}
