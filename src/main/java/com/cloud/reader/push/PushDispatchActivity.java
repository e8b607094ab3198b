/*
 * Handles a tapped push notification. It reads a URL from the "aps_args" field of the JSON in the
 * "push_custom_content" extra. If any activity is still open, the URL opens in the book shop
 * screen; otherwise the reader is launched with it. The activity finishes itself after
 * dispatching, both on first creation and on onNewIntent.
 */
package com.cloud.reader.push;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.reader.common.ActivityStack;
import com.cloud.reader.util.AppUtils;
import com.obnoren.app.EventBusActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushDispatchActivity extends EventBusActivity {
	private static final String CUSTOM_CONTENT_KEY = "aps_args";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.error("push:onCreate PushDispatchActivity");
		super.onCreate(savedInstanceState);
		doPushClick(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		doPushClick(intent);
	}
	
	private void doPushClick(Intent intent)
	{
		if (intent != null)
		{
			String customContent = intent
							.getStringExtra("push_custom_content");
			dispatchPushClick(customContent);
		}
		// Finishes even without an intent, so this activity never stays on screen.
		finish();
	}

	public void dispatchPushClick(String customContent)
	{
		if (!TextUtils.isEmpty(customContent))
		{
			String pushUrl = null;
			try
			{
				JSONObject customObj = new JSONObject(customContent);
				// Invalid JSON or a missing field leaves pushUrl null, and it is still dispatched.
				if (!customObj.isNull(CUSTOM_CONTENT_KEY))
					pushUrl = customObj.getString(CUSTOM_CONTENT_KEY);
			} catch (JSONException e)
			{
				Logger.error(e);
			}

			Logger.error("Push custom onclick url = " + pushUrl);
			// The top of the activity stack decides whether the app is already showing a screen.
			if (ActivityStack.getInstance().getFromTop(0) != null)	//仍有打开的界面
			{
				AppUtils.openInBookShop(this, pushUrl);
			} else
			{
				AppUtils.launchReaderWithUrl(this, pushUrl);
				finish();
			}
		}
	}
}
