package com.cloud.reader;

import android.content.Context;

/**
 * Keeps the application context for the process. ApplicationInit.onCreate calls init first.
 */
public class AppContextHolder {

	private static final AppContextHolder INSTANCE = new AppContextHolder();

	private Context context;

	private AppContextHolder() {
	}

	public static AppContextHolder getInstance() {
		return INSTANCE;
	}

	/**
	 * Stores the application context of the given context, so an activity passed here is not
	 * held.
	 */
	public void init(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}
}
