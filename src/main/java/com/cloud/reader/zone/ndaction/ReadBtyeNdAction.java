/*
 * Opens BookShopActivity for the request URL after AppSession resolves it. The WebView entry point
 * only forwards to runWithoutView with fromWebView set to false, and both paths return 0.
 */
package com.cloud.reader.zone.ndaction;

import android.content.Intent;
import android.webkit.WebView;

import com.cloud.reader.app.AppSession;
import com.cloud.reader.bookshop.BookShopActivity;

public class ReadBtyeNdAction extends BaseNdAction {

	@Override
	protected int runWithView(WebView view, ActionRequest entity) {
		return runWithoutView(entity, false);
	}

	@Override
	protected int runWithoutView(ActionRequest entity, boolean fromWebView) {
		super.runWithoutView(entity, fromWebView);

		// The URL is resolved through AppSession before being passed as code_visit_url, rather
		// than used raw.
		String u = AppSession.getInstance().resolveUrl(entity.getUrl());
		Intent intent = new Intent(getActivity(), BookShopActivity.class);
		intent.putExtra("code_visit_url", u);
		getActivity().startActivity(intent);

		return 0;
	}

}
