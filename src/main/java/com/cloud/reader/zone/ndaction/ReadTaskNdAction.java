/*
 * Handles the read-task action. Both entry points end in runWithoutView, which runs the base
 * handling, passes the request to runTask, and returns 0.
 */
package com.cloud.reader.zone.ndaction;

import android.webkit.WebView;

public class ReadTaskNdAction extends BaseNdAction {

	@Override
	protected int runWithView(WebView view, ActionRequest entity) {
		// The WebView is not used, and fromWebView is passed as false.
		return runWithoutView(entity, false);
	}

	@Override
	protected int runWithoutView(ActionRequest entity, boolean fromWebView) {
		super.runWithoutView(entity, fromWebView);
		runTask(entity);
		return 0;
	}

	private void runTask(ActionRequest entity) {
	}

}
