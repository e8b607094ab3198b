/*
 * Opens the recharge screen after LoginGate confirms a session. The WebView entry point forwards
 * to runWithoutView with fromWebView set to false, and the method returns 0 before login
 * completes.
 */
package com.cloud.reader.zone.ndaction;

import android.webkit.WebView;

import com.cloud.reader.zone.account.LoginGate;

public class RechargePandaCoinNdAction extends BaseNdAction {

    @Override
    protected int runWithView(WebView view, ActionRequest entity){
        return runWithoutView(entity, false);
    }

    @Override
    protected int runWithoutView(final ActionRequest entity, boolean fromWebView){
        super.runWithoutView(entity, fromWebView);
        recharge();
        return 0;
    }

    private void recharge(){
        LoginGate.getInstance().requireLogin(getActivity(),new LoginGate.LoginCallback(){
            @Override
            public void onSessionReady(){
                // The recharge screen is opened without an argument, and only from inside the
                // session callback.
                ActionDispatcher.create(getActivity()).openRecharge((String) null);
            }
        });
    }
}
