/*
 * Handles the login action by sending both entry points through LoginGate.requireLogin on the
 * current activity, then returning 0 without waiting for the outcome. When the session is ready, a
 * short success toast is shown. When the gate reports a network error, the inherited callback
 * handling runs first and then ChangeAccountActivity is opened.
 */
package com.cloud.reader.zone.ndaction;

import android.content.Intent;
import android.webkit.WebView;

import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.zone.account.ChangeAccountActivity;
import com.cloud.reader.zone.account.LoginGate;
import com.toutiao.reader.R;

public class LoginNdAction extends BaseNdAction {

	@Override
	public int runWithView(WebView view, ActionRequest entity) {
		// The WebView itself is not used, and the request is treated as not coming from a WebView.
		return runWithoutView(entity, false);
	}

	@Override
	protected int runWithoutView(ActionRequest entity, boolean fromWebView) {
		super.runWithoutView(entity, fromWebView);
		LoginGate.getInstance().requireLogin(getActivity(),new LoginGate.LoginCallback(){
			@Override
			public void onSessionReady() {
				ToastUtil.showResShort(R.string.login_successed);
			}
			
			@Override
			public void showNetError(boolean isCancel) {
				// The base handling runs before the account screen opens, so whatever it shows
				// still happens.
				super.showNetError(isCancel);
				Intent intent = new Intent(getActivity(), ChangeAccountActivity.class);
				getActivity().startActivity(intent);
			}
			
		}); 
		return 0;
	}

}
