/*
 * Reloads the WebView that sent the request, after the base handling, and returns 0. Only the view
 * entry point is overridden.
 */
package com.cloud.reader.zone.ndaction;

import android.webkit.WebView;

public class ReloadNdAction extends BaseNdAction{

    @Override
    public int runWithView(WebView view, ActionRequest entity){
        super.runWithView(view, entity);
        view.reload();
        return 0;
    }

}
