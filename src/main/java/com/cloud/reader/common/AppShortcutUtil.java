/*
 * Looks up the action link stored for an app name in AppGiftDatabase. When one exists, it sends a
 * request to that link with common parameters added and deletes the app's row. Returns true
 * whenever no exception occurs, including when no link was found. Any exception is logged and
 * gives false, and the database is closed in every case.
 */
package com.cloud.reader.common;

import android.content.Context;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.reader.common.net.NdDataHandler;
import com.cloud.reader.download.AppGiftDatabase;

public class AppShortcutUtil {

	public static boolean addShortcut(Context context, final String appName) {
		AppGiftDatabase db = null;
		boolean isSuccess = false;
		try {
			String actionHref;
			db = new AppGiftDatabase(context);
			db.open();
			Logger.debug("added AppName:" + appName);
			actionHref = db.getActionHref(appName);
			Logger.debug("actionHref:" + actionHref);
			if (!TextUtils.isEmpty(actionHref)) {
				final NdDataHandler handler = new NdDataHandler();
				handler.requestQt(
						0,
						UrlUtils.withCommonParams(actionHref),
						null, null);

				// 删除数据库里的数据
				db.deleteByName(appName);
			}
			isSuccess = true;
		} catch (final Exception e) {
			isSuccess = false;
			Logger.error(e);
		} finally {
			if (db != null) {
				db.close();
			}
		}

		return isSuccess;
	}

}
