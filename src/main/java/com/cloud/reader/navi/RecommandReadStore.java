/*
 * Records which recommendation entries have been read, as rows of id, type and timestamp in a
 * table of a private SQLite database. openDatabase must succeed before anything else works: while
 * database is null, markRead returns false and isRead returns false. Callers own the handle and
 * must call close when done.
 */
package com.cloud.reader.navi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cloud.logging.Logger;

public class RecommandReadStore {
	public SQLiteDatabase database = null;
	Context context;

	public RecommandReadStore(Context context) {
		this.context = context;
	}

	public synchronized boolean openDatabase() {
		boolean bRet = true;
		try {
			database = context.openOrCreateDatabase("SlideRecommandDB",
					Context.MODE_PRIVATE, null);
			// The table is created on first open, so the count queries below can rely on it
			// existing.
			database.execSQL("CREATE TABLE IF NOT EXISTS SlideRecommandRead (RecommandId long, RecommandType int, LatestUpdateTime long);");
		} catch (Exception e) {
			bRet = false;
			Logger.error(e);
		}
		return bRet;
	}

	/**
	 * Inserts a row only when none exists for this id and type, so repeated calls add no
	 * duplicates and keep the time of the first marking. Returns true even when nothing was
	 * inserted; false only without a database or on an exception.
	 */
	public boolean markRead(long recommandId, int recommandType) {
		Cursor cursor = null;
		if (database == null) {
			return false;	
		}
		boolean bRet = true;
		try {
			ContentValues values = new ContentValues();
			values.put("RecommandId", recommandId);
			values.put("RecommandType", recommandType);
			values.put("LatestUpdateTime", System.currentTimeMillis());
			if (values != null && values.size() > 0) {
				cursor = database
					.rawQuery(
								"select count(RecommandId) from SlideRecommandRead Where RecommandId = ? and RecommandType = ?;",
								new String[] { "" + recommandId,
										"" + recommandType });
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					// The count query yields a single row; a count of 0 means the pair is new.
					int nCount = cursor.getInt(0);
					if (nCount <= 0) {
						database.insert("SlideRecommandRead", null, values);
					}
				}
			}
		} catch (Exception e) {
			bRet = false;
			Logger.error(e);
		} finally {
			closeCursor(cursor);
		}
		return bRet;
	}
	
	/**
	 * True when at least one row matches the id and type pair; a failing query is logged and
	 * reported as unread.
	 */
	public boolean isRead(long recommandId, int recommandType) {
		boolean bRet = false;
		Cursor cursor = null;
		if (database == null) {
			return bRet;	
		}
		try {
			cursor = database
				.rawQuery("select count(RecommandId) from SlideRecommandRead Where RecommandId = ? and RecommandType = ?;",
						 new String[] { "" + recommandId,
							"" + recommandType });
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int nCount = cursor.getInt(0);
				if (nCount > 0) {
					bRet = true;
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			closeCursor(cursor);
		}
		return bRet;
	}

	public void close() {
		if (database != null && database.isOpen()) {
			try {
				database.close();
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}

	/**
	 * Errors while closing a cursor are only logged at verbose level, so closing never throws to
	 * the caller.
	 */
	public void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			try {
				cursor.close();
			} catch (Exception e) {
				Logger.verbose(e);
			}
		}
	}
}
