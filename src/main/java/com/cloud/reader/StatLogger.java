package com.cloud.reader;

import android.app.Activity;
import android.content.Context;

import com.obnoren.analytics.StatAgent;

/**
 * Usage statistics of the app, recorded through StatAgent: page times from BaseActivity, events
 * by numeric id with a readable name, e.g. logEvent(ctx, 40001, "侧边栏_充值").
 */
public class StatLogger {

	/**
	 * App key of the statistics service. The real value is not in the tree.
	 */
	private static final String STAT_APP_KEY = "STAT_APP_KEY_PLACEHOLDER";

	/**
	 * Sets up the statistics service with the app's channel; called when the main screen is
	 * created.
	 */
	public static void onAppStart(Context context) {
		StatAgent.getInstance().init(context, STAT_APP_KEY, ApplicationInit.channelId);
	}

	public static void onAppExit() {
		StatAgent.getInstance().noOp();
	}

	/**
	 * The id is sent as the event id (its decimal text) and name as the event label.
	 */
	public static void logEvent(Context context, int eventId, String name) {
		StatAgent.getInstance().recordEvent(context, String.valueOf(eventId), name);
	}

	public static void onPageResume(Activity activity) {
		StatAgent.getInstance().onPageResume(activity);
	}

	public static void onPagePause(Activity activity) {
		StatAgent.getInstance().onPagePause(activity);
	}
}
