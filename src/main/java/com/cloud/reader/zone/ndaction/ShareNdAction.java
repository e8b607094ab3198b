package com.cloud.reader.zone.ndaction;

import android.webkit.WebView;

import com.cloud.reader.zone.account.LoginGate;

public class ShareNdAction extends BaseNdAction {
    
    @Override
    protected int runWithView(WebView webView, ActionRequest request) {
        return runWithoutView(request, false);
    }
    
    @Override
    protected int runWithoutView(final ActionRequest request, boolean isGif) {
        super.runWithoutView(request, isGif);
        
        LoginGate.getInstance().requireLogin(getActivity(), new LoginGate.LoginCallback() {

            @Override
            public void onSessionReady() {
                share(request);
            }
        });
        
        return 0;
    }

    private void share(ActionRequest request) {
    }
}
