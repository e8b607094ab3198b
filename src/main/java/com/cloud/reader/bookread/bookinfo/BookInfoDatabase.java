/*
 * Stores one row per book in the SQLite table NdlInfo, turning BookRecord objects into columns and
 * back. openDatabase must run first: it creates the table, upgrades its columns by the database
 * version, and sets the shared database field that every other method checks, giving false or null
 * when it is unset. Saves build values with toContentValues, count rows with the same BookId, then
 * update or insert. Queries return either a Cursor that the caller must close or a BookRecord
 * built by cursorToBookRecord from fixed column positions.
 */
package com.cloud.reader.bookread.bookinfo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.cloud.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class BookInfoDatabase {
	/**
	 * Stays null until openDatabase assigns it; every method tests it before touching the table.
	 */
	public SQLiteDatabase database = null;
	Context context;

	public BookInfoDatabase(Context ctx) {
		context = ctx;
	}

	public boolean openDatabase() {
		try {
			// Mode 0 is Context.MODE_PRIVATE, and a null factory uses the default cursors.
			database = context.openOrCreateDatabase("NdlDB", // 数据库的名称
					0, // open mode
					null // SQLiteDatabase.CursorFactory类
			);
			// Creates only the seven base columns; the version steps below add the other eight in
			// a fixed order that the column positions in cursorToBookRecord depend on.
			database
					.execSQL("CREATE TABLE IF NOT EXISTS NdlInfo ("
							+ "AbsoluteFileName VARCHAR, BookId VARCHAR, BookName VARCHAR, ResType int, LatestUpdateTime long, ReadUrl VARCHAR, NewUpdate int DEFAULT 0"
							+ ");"); // 建立NdlInfo表，没有的话直接创建

			// 按数据库版本逐步升级表结构
			if (database.getVersion() == 0) {
				database.execSQL("alter table NdlInfo add chapternum int");
				database.execSQL("alter table NdlInfo add NewChapterCount int");
				database.setVersion(1);
			}
			// These are separate ifs, not else-ifs, so each reads the version the step before just
			// set: a new file at version 0 runs all three steps and ends at version 3 in one call.
			if (database.getVersion() == 1) {
				database.execSQL("alter table NdlInfo add LatestChapter VARCHAR");
				database.execSQL("alter table NdlInfo add NotifyChapterPush int DEFAULT 0");
				database.execSQL("alter table NdlInfo add NotifyBookShelf int DEFAULT 1");
				database.execSQL("alter table NdlInfo add IsFull int ");
				database.execSQL("alter table NdlInfo add LatestPushShowChapterIndex int DEFAULT 0 ");
				database.setVersion(2);
			}
			if (database.getVersion() == 2) {
				database.execSQL("alter table NdlInfo add lastUpdateDesc VARCHAR");
				database.setVersion(3);
			}
		} catch (Exception e) {
			// Any failure is logged and reported as false; database may already hold the handle
			// opened before the failure.
			Logger.error(e);
			return false;
		}
		return true;
	}

	/**
	 * update book info, inserting it if not exist
	 *
	 * @param info
	 * book record to save
	 * @param bAutoUpdate
	 * update the record if it already exists
	 */
	public boolean saveBookRecord(BookRecord info, boolean bAutoUpdate) {
		if (null == database) {
			return false;
		}

		Cursor cursor = null;
		try {
			ContentValues contents = toContentValues(info);
			int count = 0;
			// contents is null only when info is null; then nothing is written and true is still
			// returned.
			if (contents != null && contents.size() > 0) {
				// SQLite column names ignore case, so BookID here matches the BookId column.
				String sqlString = "select count(BookId) from NdlInfo Where BookID = ?;";

				cursor = database.rawQuery(sqlString, new String[]{info.bookId});
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
					// Example: with one row already present, bAutoUpdate false returns true
					// without writing, while true overwrites that row with all values from
					// toContentValues.
					if (count > 0) {
						if (bAutoUpdate) {
							database.update("NdlInfo", contents, "BookId=?", new String[]{info.bookId});
						} else {
							return true;
						}
					} else {
						database.insert("NdlInfo", null, contents);
					}
				}
			}
		} catch (Exception ex) {
			Logger.error(ex);
			return false;
		} finally {
			closeCursor(cursor);
		}
		return true;
	}

	/**
	 * Builds values for 12 columns; NotifyChapterPush, NotifyBookShelf and IsFull are left out, so
	 * an update keeps their stored values and an insert gives the table defaults (0, 1, and NULL
	 * for IsFull). Returns null for a null record.
	 */
	private ContentValues toContentValues(BookRecord info) {
		ContentValues contents = null;
		if (info != null) {
			contents = new ContentValues();
			contents.put("AbsoluteFileName", info.absoluteFileName);
			contents.put("BookId", info.bookId);
			contents.put("BookName", info.bookName);
			contents.put("ResType", info.resType);
			contents.put("LatestUpdateTime", info.latestUpdateTime);
			contents.put("ReadUrl", info.readUrl);
			// Booleans are stored as 1 or 0, and cursorToBookRecord reads them back by comparing
			// with 1.
			contents.put("NewUpdate", info.newUpdate ? 1 : 0);
			contents.put("chapternum", info.chapterNum);
			contents.put("NewChapterCount", info.newChapterCount);
			contents.put("LatestChapter", info.latestChapter);
			// Always 0, so every save resets this column whatever the record holds.
			contents.put("LatestPushShowChapterIndex", 0);
			contents.put("lastUpdateDesc", info.lastUpdateDesc);
		}

		return contents;
	}

	/**
	 * update book info, inserting it if not exist
	 *
	 * @param info
	 * book record to save
	 * @param isFull
	 * whether the whole book is downloaded
	 */
	public boolean saveBookWithFullFlag(BookRecord info, boolean isFull) {
		if (null == database) {
			return false;
		}

		Cursor cursor = null;
		try {
			ContentValues contents = toContentValues(info);

			// A null info makes contents null here; the resulting exception is caught below and
			// the method returns false.
			contents.put("IsFull", isFull ? 1 : 0);

			int count = 0;
			if (contents != null && contents.size() > 0) {
				String sqlString = "select count(BookId) from NdlInfo Where BookID = ?;";

				cursor = database.rawQuery(sqlString, new String[]{info.bookId});
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
					// Unlike saveBookRecord, an existing row is always overwritten, now including
					// IsFull.
					if (count > 0) {
						database.update("NdlInfo", contents, "BookId=?", new String[]{info.bookId});
					} else {
						database.insert("NdlInfo", null, contents);
					}
				}
			}
		} catch (Exception ex) {
			Logger.error(ex);
			return false;
		} finally {
			closeCursor(cursor);
		}
		return true;
	}

	/**
	 * Returns a cursor over type-5 rows whose BookId is in the comma-separated list.
	 */
	public Cursor queryBooksByIds(String bookIds) {
		Cursor cursor = null;
		if (database != null) {
			try {
				String[] ids = splitBookIds(bookIds);
				// One placeholder per id keeps the ids as bound arguments: for the input 'a',"b"
				// the ids are [a, b] and the clause becomes in (?,?).
				StringBuffer placeholders = new StringBuffer();
				for (int i = 0; i < ids.length; i++) {
					if (i > 0) {
						placeholders.append(',');
					}
					placeholders.append('?');
				}
				String sqlStr = new StringBuffer().append(" Select * From ").append("NdlInfo").append(" Where ResType = ")
						.append('5').append(" And BookId in (").append(placeholders).append(")").toString();
				cursor = database.rawQuery(sqlStr, ids);
			} catch (Exception ex) {

			}
		}
		// Null when the database is unset or the query throws; the exception is dropped without
		// logging.
		return cursor;
	}

	/**
	 * Splits on commas, trims, removes one matching pair of outer quotes and turns doubled inner
	 * quotes into single ones, then drops empty parts. Example: " 'ab''c' , ,\"d\"" gives [ab'c,
	 * d]. A null input gives an empty array.
	 */
	private static String[] splitBookIds(String bookIds) {
		List<String> ids = new ArrayList<String>();
		if (bookIds != null) {
			for (String part : bookIds.split(",")) {
				String id = part.trim();
				// The length of at least 2 keeps a lone quote character, which both starts and
				// ends with a quote, from being stripped.
				if (id.length() >= 2 && ((id.charAt(0) == '\'' && id.endsWith("'"))
						|| (id.charAt(0) == '"' && id.endsWith("\"")))) {
					char quote = id.charAt(0);
					id = id.substring(1, id.length() - 1).replace("" + quote + quote, "" + quote);
				}
				if (id.length() > 0) {
					ids.add(id);
				}
			}
		}
		return ids.toArray(new String[ids.size()]);
	}

	/**
	 * Selects type-5 books that have new chapters and shelf notification on; rows inserted by the
	 * save methods get NotifyBookShelf 1 by default. The caller closes the cursor; null on
	 * failure.
	 */
	public Cursor queryNotifyBooks() {
		Cursor cursor = null;
		if (database != null) {
			try {
				String sqlStr = new StringBuffer().append(" Select * From ").append("NdlInfo").append(" Where ResType = ")
						.append('5').append(" And NewChapterCount > 0 ").append(" And NotifyBookShelf = 1").toString();
				cursor = database.rawQuery(sqlStr, null);
			} catch (Exception ex) {

			}
		}
		return cursor;
	}

	public boolean clearNewUpdate(String novId) {
		boolean res = false;
		if (database != null) {
			try {
				String sqlStr = new StringBuffer().append(" Update ").append("NdlInfo").append(" Set NewUpdate = 0, NewChapterCount = 0 ")
						.append(" Where ResType = ").append('5').append(" And BookId = ?")
						.toString();
				// execSQL reports no row count, so true below means the statement ran, even if no
				// row matched novId.
				database.execSQL(sqlStr, new Object[]{novId});
				res = true;
			} catch (Exception ex) {

			}
		}
		return res;
	}

	public boolean updateFullFlag(BookRecord info, boolean isFull) {
		boolean res = true;
		if (database == null || info == null) {
			res = false;
		} else {
			try {
				ContentValues contents = new ContentValues();
				contents.put("IsFull", isFull ? 1 : 0);
				// Changes only IsFull; a count of 0 means no row has this BookId, so the full
				// record is inserted instead.
				int count = database.update("NdlInfo", contents, "BookId=?", new String[]{info.bookId});
				if (count <= 0) {
					// Its return value is not checked, so res stays true even if this save fails.
					saveBookWithFullFlag(info, isFull);
				}
			} catch (Exception ex) {
				Logger.error(ex);
				res = false;
			}
		}

		return res;
	}

	public BookRecord queryBook(String bookId) {
		BookRecord res = null;
		if (database != null && !TextUtils.isEmpty(bookId)) {
			Cursor cursor = null;
			try {
				// This column order matches the table's own order, base columns then the added
				// ones, so Select * cursors from the other queries map to the same positions in
				// cursorToBookRecord.
				cursor = database.query("NdlInfo", new String[]{"AbsoluteFileName", "BookId", "BookName", "ResType", "LatestUpdateTime",
						"ReadUrl", "NewUpdate", "chapternum", "NewChapterCount", "LatestChapter", "NotifyChapterPush", "NotifyBookShelf",
						"IsFull", "LatestPushShowChapterIndex", "lastUpdateDesc"}, "BookId=?", new String[]{bookId}, null, null, null);
				// Only the first matching row is read; an empty id or no match leaves res null.
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					res = cursorToBookRecord(cursor);
				}
			} catch (Exception ex) {
				Logger.error(ex);
				res = null;
			} finally {
				closeCursor(cursor);
			}
		}

		return res;
	}

	public void closeDatabase() {
		// Does nothing when the database was never opened or is already closed; the field is not
		// reset to null.
		if (database != null && database.isOpen()) {
			try {
				database.close();
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}
	}

	public void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			try {
				cursor.close();
			} catch (Exception e) {
				// Close errors are logged only at verbose level.
				Logger.verbose(e);
			}
		}
	}

	/**
	 * Reads the cursor's current row by position, so the caller must move it onto a row first;
	 * returns null for a null, closed or empty cursor or one past the last row.
	 */
	public static BookRecord cursorToBookRecord(Cursor cursor) {
		BookRecord res = null;
		if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && !cursor.isAfterLast()) {
			res = new BookRecord();
			res.absoluteFileName = cursor.getString(0);
			res.bookId = cursor.getString(1);
			res.bookName = cursor.getString(2);
			res.resType = cursor.getInt(3);
			res.latestUpdateTime = cursor.getLong(4);
			res.readUrl = cursor.getString(5);
			res.newUpdate = cursor.getInt(6) == 1;
			res.chapterNum = cursor.getInt(7);
			res.newChapterCount = cursor.getInt(8);
			res.latestChapter = cursor.getString(9);
			res.notifyChapterPush = cursor.getInt(10) == 1;
			res.notifyBookShelf = cursor.getInt(11) == 1;
			res.isFull = cursor.getInt(12) == 1 ? true : false;
			res.lastUpdateDesc = cursor.getString(14);
		}

		return res;
	}
}
