/*
 * Handles form actions and link events from shop pages on behalf of one activity. onAction opens
 * the image viewer for SHOW_IMGS and ignores every other action. onEvent resolves the href through
 * the session. It then either dispatches the result as an in-app action when it starts with
 * "ndaction:", or opens it in the info browser with common parameters added. onEventSent
 * dispatches directly only hrefs that resolve to a "ndaction:readuserdo" prefix. Any other href
 * goes to onEvent, which resolves the href again.
 */
package com.cloud.reader.bookshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.cloud.reader.app.AppSession;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.zone.ShowInfoBrowserActivity;
import com.cloud.reader.zone.ndaction.ActionDispatcher;
import com.obnoren.protocol.form.FormActionListener;
import com.obnoren.protocol.form.FormEvents;
import com.obnoren.protocol.form.FormItem;

import java.util.Map;

public class ShopFormClickListener implements FormActionListener {
	private Activity activity;

	public ShopFormClickListener(@NonNull Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onAction(FormItem form, FormEvents.FormAction formAction, Bundle bundle) {
		switch (formAction) {
			case SHOW_IMGS :
				Intent intent = new Intent(activity, BookChatImageActivity.class);
				// The form's bundle is passed through unchanged as the image activity's extras.
				intent.putExtras(bundle);
				activity.startActivity(intent);
				break;

			default :
				break;
		}
	}

	@Override
	public void onEvent(FormItem form, String href, Map<String, String> col) {
		if (!TextUtils.isEmpty(href)) {
			final String url = AppSession.getInstance().resolveUrl(href);
			int actionIndex = url.indexOf("ndaction:");
			// Index 0 means a prefix match. "ndaction:x" is dispatched, while a URL that only
			// contains "ndaction:" later on is opened in the browser.
			if (actionIndex == 0) {
				ActionDispatcher dispatcher = ActionDispatcher.create(activity);
				dispatcher.dispatchWithParams(url, col, true);
			} else {
				Intent urlIntent = new Intent(activity, ShowInfoBrowserActivity.class);
				urlIntent.putExtra("code_visit_url", UrlUtils.withCommonParams(url));
				activity.startActivity(urlIntent);
			}
		}
	}

	@Override
	public void onEventSent(FormItem form, String href, Map<String, String> col) {
		if (!TextUtils.isEmpty(href)) {
			final String action = AppSession.getInstance().resolveUrl(href);
			int readUserdo = action.indexOf("ndaction:readuserdo");
			if (readUserdo == 0) {
				ActionDispatcher dispatcher = ActionDispatcher.create(activity);
				dispatcher.dispatchWithParams(action, col, true);
			} else {
				// Passes the original href rather than the resolved action, since onEvent does its
				// own resolving.
				onEvent(form, href, col);
			}
		}
	}
}
