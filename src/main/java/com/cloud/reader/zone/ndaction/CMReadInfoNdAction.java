/*
 * Opens the reading info through LoaderFacade only after LoginGate reports a ready session; both
 * entry points return 0 without waiting for the login result.
 */
package com.cloud.reader.zone.ndaction;

import android.webkit.WebView;

import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.zone.account.LoginGate;

/**
 * 登录后打开 CMRead 信息.
 */
public class CMReadInfoNdAction extends BaseNdAction {

    @Override
    protected int runWithView(WebView webView, ActionRequest request) {
        return runWithoutView(request, false);
    }

    @Override
    protected int runWithoutView(final ActionRequest request, boolean fromWeb) {
        super.runWithoutView(request, fromWeb);
        openReadInfo(request);
        return 0;
    }

    private void openReadInfo(ActionRequest request) {
        LoginGate.getInstance().requireLogin(getActivity(),
                new LoginGate.LoginCallback() {
                    @Override
                    public void onSessionReady() {
                        // getActivity is read when the callback fires, not when the request
                        // arrives.
                        LoaderFacade.open(getActivity());
                    }
                });
    }


}
