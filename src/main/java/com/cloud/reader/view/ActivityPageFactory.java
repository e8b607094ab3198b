/*
 * Builds an ActivityPage subclass through its no-argument constructor, attaches the activity and
 * calls onCreate. Returns null for a null class or activity or off the main thread. Exceptions are
 * logged, and the page is still returned if construction finished.
 */
package com.cloud.reader.view;

import android.app.Activity;
import android.os.Bundle;

import com.cloud.logging.Logger;
import com.cloud.reader.util.AppUtils;

public class ActivityPageFactory {

	public static ActivityPage createPage(Class<? extends ActivityPage> clazz,Activity activity,Bundle savedInstanceState){
		ActivityPage page = null;
		try{
			if (clazz==null | !AppUtils.isMainThread() || activity==null) return null;

			page = clazz.newInstance();
			if (page!=null){
				page.activity = activity;
				page.onCreate(savedInstanceState);
			}
		}catch (Exception e){
			Logger.error(e);
		}
		return page;
	}
}
