/*
 * Goes through LoginGate and, once a session is ready, opens the recharge screen with a null
 * argument, the same call RechargePandaCoinNdAction makes. The WebView entry point forwards with
 * fromWebView set to false, and the method returns 0 at once.
 */
package com.cloud.reader.zone.ndaction;

import android.webkit.WebView;

import com.cloud.reader.zone.account.LoginGate;

public class RequestSMSCodeNdAction extends BaseNdAction {

	@Override
	protected int runWithView(WebView view, ActionRequest entity) {
		return runWithoutView(entity, false);
	}

	@Override
	protected int runWithoutView(final ActionRequest entity, boolean fromWebView) {
		super.runWithoutView(entity, fromWebView);
		requestSmsCode();
		return 0;
	}

	private void requestSmsCode(){
		LoginGate.getInstance().requireLogin(getActivity(), new LoginGate.LoginCallback() {
			@Override
			public void onSessionReady() {
				ActionDispatcher.create(getActivity()).openRecharge((String) null);
			}
		});
	}
}
