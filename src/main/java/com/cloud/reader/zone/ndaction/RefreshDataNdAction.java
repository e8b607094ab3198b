/*
 * Broadcasts a refresh event named by the request's pull_tag. Both entry points end in refresh,
 * and the method returns 0 whether or not an event was sent.
 */
package com.cloud.reader.zone.ndaction;

import android.text.TextUtils;
import android.webkit.WebView;

import com.obnoren.broadcast.EventBus;

public class RefreshDataNdAction extends BaseNdAction{

    @Override
    protected int runWithView(WebView view, ActionRequest entity){
        return runWithoutView(entity, false);
    }

    @Override
    protected int runWithoutView(ActionRequest entity, boolean fromWebView){
        super.runWithoutView(entity, fromWebView);
        refresh(entity);
        return 0;
    }

    private void refresh(ActionRequest entity){
        String pullTag = entity.getExtendParameter("pull_tag");
        // Only an all-digit tag is sent; for example, "12" sends event "12", while "ab" or an
        // empty tag sends nothing.
        if(!TextUtils.isEmpty(pullTag) && TextUtils.isDigitsOnly(pullTag)){
            EventBus.sendEvent(getActivity(), pullTag, null, true);
        }
    }

}
