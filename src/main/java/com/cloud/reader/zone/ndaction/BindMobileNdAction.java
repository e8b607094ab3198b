/*
 * Starts phone binding once a login session exists: LoginGate runs the callback, which opens
 * InputPhoneNumberActivity with fixed checktype and bindLocationId extras. Both entry points
 * return 0 at once, before the callback may run.
 */
package com.cloud.reader.zone.ndaction;

import android.content.Intent;
import android.webkit.WebView;

import com.cloud.reader.zone.account.InputPhoneNumberActivity;
import com.cloud.reader.zone.account.LoginGate;

/**
 * 绑定手机.
 */
public class BindMobileNdAction extends BaseNdAction {

    @Override
    protected int runWithView(WebView webView, ActionRequest request) {
        return runWithoutView(request, false);
    }

    @Override
    protected int runWithoutView(ActionRequest request, boolean fromWeb) {
        super.runWithoutView(request, fromWeb);
        bindMobile(request);
        return 0;
    }

    private void bindMobile(ActionRequest request) {

        // The intent is built inside onSessionReady, so nothing opens until LoginGate reports a
        // ready session, and getActivity is read at that moment.
        LoginGate.getInstance().requireLogin(getActivity(), new LoginGate.LoginCallback() {
            @Override
            public void onSessionReady() {
                Intent intent = new Intent(getActivity(), InputPhoneNumberActivity.class);
                intent.putExtra("checktype", "1");
                intent.putExtra("bindLocationId", "1006");
                getActivity().startActivity(intent);
            }
        });
    }
}
