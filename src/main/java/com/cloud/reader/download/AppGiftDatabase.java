/*
 * Stores gift records in a local SQLite table and lets callers look up the action link or delete
 * rows by the NAME column. open must succeed first; until then database is null, so getActionHref
 * returns null and deleteByName returns false. getActionHref releases its cursor through
 * closeCursor.
 */
package com.cloud.reader.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cloud.logging.Logger;

public class AppGiftDatabase {
	public SQLiteDatabase database;
	Context context;

	public AppGiftDatabase(Context context) {
		this.database = null;
		this.context = context;
	}

	/**
	 * Opens or creates the database in mode 0 and creates the table if it is missing; if either
	 * step throws, the error is logged and false is returned.
	 */
	public synchronized boolean open() {
		boolean result = false;
		try {
			this.database = this.context.openOrCreateDatabase(
					"DownloadAppGiftDB", 0, null);
			this.database
					.execSQL("CREATE TABLE IF NOT EXISTS DownloadAppGift (ID INTEGER, IMGSRC VARCHAR, HREF VARCHAR, TITLE VARCHAR, NAME VARCHAR, ACTIONHREF VARCHAR, COIN INTEGER);");
			result = true;
		} catch (Exception e) {
			Logger.error(e);
		}
		return result;
	}

	public String getActionHref(String name) {
		String result = null;
		Cursor cursor = null;
		if (this.database != null) {
			try {
				cursor = this.database
						.rawQuery(
								"select ACTIONHREF from DownloadAppGift where NAME = ?;",
								new String[] { name });
				// Only the first matching row is read, so duplicates sharing a NAME are ignored;
				// no match leaves the result null.
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					result = cursor.getString(0);
				}
			} catch (Exception e) {
				Logger.error(e);
			} finally {
				this.closeCursor(cursor);
			}
		}
		return result;
	}

	/**
	 * The argument is matched against NAME, not TITLE. True means the statement ran, not that a
	 * row existed, and exceptions return false without logging.
	 */
	public boolean deleteByName(String title) {
		boolean succ = false;
		if (this.database != null) {
			try {
				this.database.execSQL(
						"Delete FROM DownloadAppGift where NAME = ?;",
						new String[] { title });
				succ = true;
			} catch (Exception ex) {
			}
		}
		return succ;
	}

	public void close() {
		if (this.database != null && this.database.isOpen()) {
			try {
				this.database.close();
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}

	public void closeCursor(Cursor c) {
		if (c != null && !c.isClosed()) {
			try {
				c.close();
			} catch (Exception e) {
				Logger.verbose(e);
			}
		}
	}
}
