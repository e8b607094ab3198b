/*
 * Persists chat message entries in one SQLite table and reads them back as Entry objects. Each
 * query, insert, replace and delete that is not handed a database opens the writable database,
 * works on it and closes it again in a finally block, and all of these data operations are
 * synchronized on the helper instance. Rows are written by toContentValues and read by toEntry,
 * and both address columns by their position in columnNames, so those two mappings and the query
 * projection must keep the same order. The flag column separates kinds of entries, and queries,
 * deletes and expiry all filter on it. Failures are logged and swallowed, so callers get null or
 * no change rather than an exception.
 */
package com.cloud.reader.zone.personal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.obnoren.protocol.binary.NdMessageData.Entry;

import java.util.ArrayList;

public class SmsDbHelper extends SQLiteOpenHelper {
    /**
     * Column names in table order. The indices are the positions toEntry reads from the projection
     * of every query. Index 11 (no_read_count) holds the entry's send time and index 10
     * (send_time) holds its unread count, because toContentValues and toEntry both map them that
     * way. Ordering and expiry therefore use index 11 for time.
     */
    private static final String[] columnNames = { "_id", "auto_id", "send_id", "send_nick_name", "send_head_img", "rec_id", "rec_nick_name",
            "rec_head_img", "content", "status", "send_time", "no_read_count", "short_send_time", "flag" };

    /**
     * Opens "sms_detail.db" from the application context at schema version 1 with the default
     * cursor factory.
     */
    public SmsDbHelper() {
        super(ApplicationInit.appContext, "sms_detail.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // "if not exists" lets onUpgrade run the same statement without failing on an existing
            // table. An error is only logged, which leaves the database without the table.
            db.execSQL("create table if not exists sms_items (_id integer primary key autoincrement, auto_id text, send_id text, send_nick_name text, send_head_img text, rec_id text, rec_nick_name text, rec_head_img text, content text, status text, send_time long, no_read_count integer, short_send_time text, flag integer)");
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is recreated only for an old version of zero or below. Any other version
        // change keeps the existing schema and rows.
        if (oldVersion <= 0) {
            try {
                db.execSQL("create table if not exists sms_items (_id integer primary key autoincrement, auto_id text, send_id text, send_nick_name text, send_head_img text, rec_id text, rec_nick_name text, rec_head_img text, content text, status text, send_time long, no_read_count integer, short_send_time text, flag integer)");
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Returns the rows with the given flag that send_id sent to rec_id, in ascending order of
     * column 11, the stored send time. Returns null rather than an empty list when either id is
     * empty, when no row matches, or when an exception occurs.
     */
    public synchronized ArrayList<Entry> queryMessages(String send_id, String rec_id, int flag) {
        ArrayList<Entry> datas = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            if (!TextUtils.isEmpty(send_id) && !TextUtils.isEmpty(rec_id)) {
                db = getWritableDatabase();
                if (db != null && db.isOpen()) {
                    // Placeholders bind in format order: flag, send_id, rec_id. For example, flag
                    // 1 with ids "a" and "b" gives "flag=? and send_id=? and rec_id=?" with {"1",
                    // "a", "b"}.
                    cursor = db.query("sms_items", columnNames, String.format("%1$s=? and %2$s=? and %3$s=?", columnNames[13], columnNames[2],
                            columnNames[5]),
                            new String[] { Integer.toString(flag), send_id, rec_id }, null, null, columnNames[11]);
                    if (cursor != null) {
                        int count = cursor.getCount();
                        if (count > 0) {
                            Entry item;
                            datas = new ArrayList<Entry>(count);
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                item = toEntry(cursor);
                                if (item != null) {
                                    datas.add(item);
                                }
                                cursor.moveToNext();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            // The cursor is closed before the database it reads from; both helpers accept null
            // when setup failed early.
            closeCursor(cursor);
            closeDatabase(db);
        }
        return datas;
    }

    /**
     * Works like queryMessages but filters on flag alone, so it returns the rows of that kind from
     * every conversation. Returns null when none match or on error.
     */
    public synchronized ArrayList<Entry> queryByFlag(int flag) {
        ArrayList<Entry> datas = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getWritableDatabase();
            if (db != null && db.isOpen()) {
                cursor = db.query("sms_items", columnNames, String.format("%1$s=?", columnNames[13]), new String[] { Integer.toString(flag) }, null,
                        null,
                        columnNames[11]);
                if (cursor != null) {
                    int count = cursor.getCount();
                    if (count > 0) {
                        Entry item;
                        datas = new ArrayList<Entry>(count);
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            item = toEntry(cursor);
                            if (item != null) {
                                datas.add(item);
                            }
                            cursor.moveToNext();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            closeCursor(cursor);
            closeDatabase(db);
        }
        return datas;
    }

    /**
     * Opens its own connection, delegates to the two-argument overload, and closes the connection
     * afterwards, so the caller needs no open database.
     */
    public synchronized void insertEntry(Entry item) {
        if (item != null) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                insertEntry(db, item);
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                closeDatabase(db);
            }
        }
    }

    /**
     * The caller owns db: this method never opens or closes it, which lets replaceEntry and
     * saveMessages run several writes on one connection. Nothing is written when db is closed or
     * item is null. SQLiteDatabase.insert reports a failed insert by returning -1, which is
     * ignored here.
     */
    public synchronized void insertEntry(SQLiteDatabase db, Entry item) {
        if (db != null && db.isOpen() && item != null) {
            try {
                ContentValues contentValues = toContentValues(item);
                if (contentValues != null && contentValues.size() > 0) {
                    db.insert("sms_items", null, contentValues);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    public synchronized void replaceEntry(Entry old, Entry now) {
        if (old != null && now != null) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                if (old != null) {
                    // The delete criteria come from now, not old. Every row whose send_id, rec_id,
                    // content, column 11 send time and flag equal now's is removed, and then now
                    // is inserted once, so several matching rows end up as one. old only has to be
                    // non-null.
                    db.delete("sms_items", columnNames[2] + "=? and " + columnNames[5] + "=? and " + columnNames[8] + "=? and " + columnNames[11]
                            + "=? and "
                            + columnNames[13] + "=?", new String[] { now.sendId, now.recId, now.content, Long.toString(now.sendTime),
                            Integer.toString(now.flag) });
                }
                // The insert reuses the same open connection, and the finally block closes it once
                // after both steps.
                insertEntry(db, now);
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                closeDatabase(db);
            }
        }
    }

    // Removes flag 2 rows whose stored send time is older than expiryTime.
    public synchronized void deleteExpired(long expiryTime) {
        // A zero or negative expiry time deletes nothing.
        if (expiryTime > 0) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                // The comparison is strict. With expiryTime 1000, a flag 2 row with stored time
                // 999 is deleted and one with 1000 is kept.
                db.delete("sms_items", String.format("%1$s<? and %2$s=?", columnNames[11], columnNames[13]), new String[] {
                        Long.toString(expiryTime),
                        Integer.toString(2) });
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                closeDatabase(db);
            }
        }
    }

    public synchronized void deleteEntry(Entry item) {
        if (item != null) {
            SQLiteDatabase db = null;
            String[] param = null;
            String where = null;
            try {
                db = getWritableDatabase();
                // Flags 2 and 3 both delete rows stored with flag 2 and also match on auto_id.
                // Flag 1 matches without auto_id. Any other flag leaves where null, so no row is
                // deleted.
                if (item.flag == 2 || item.flag == 3) {
                    where = columnNames[1] + "=? and " + columnNames[2] + "=? and " + columnNames[5] + "=? and " + columnNames[8] + "=? and "
                            + columnNames[11]
                            + "=? and " + columnNames[13] + "=?";
                    param = new String[] { item.autoId, item.sendId, item.recId, item.content, Long.toString(item.sendTime),
                            Integer.toString(2) };
                } else if (item.flag == 1) {
                    where = columnNames[2] + "=? and " + columnNames[5] + "=? and " + columnNames[8] + "=? and " + columnNames[11] + "=? and "
                            + columnNames[13]
                            + "=?";
                    param = new String[] { item.sendId, item.recId, item.content, Long.toString(item.sendTime), Integer.toString(1) };
                }
                if (where != null) {
                    db.delete("sms_items", where, param);
                }
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                closeDatabase(db);
            }
        }
    }

    /**
     * Fills every column except _id, which autoincrement assigns. sendTime goes to column 11 and
     * noReadCount to column 10, mirroring toEntry.
     */
    private ContentValues toContentValues(Entry item) {
        ContentValues contentValues = null;
        if (item != null) {
            contentValues = new ContentValues();
            contentValues.put(columnNames[1], item.autoId);
            contentValues.put(columnNames[2], item.sendId);
            contentValues.put(columnNames[3], item.sendNickName);
            contentValues.put(columnNames[4], item.sendHeadImg);
            contentValues.put(columnNames[5], item.recId);
            contentValues.put(columnNames[6], item.recNickName);
            contentValues.put(columnNames[7], item.recHeadImg);
            contentValues.put(columnNames[8], item.content);
            contentValues.put(columnNames[9], item.status);
            contentValues.put(columnNames[11], item.sendTime);
            contentValues.put(columnNames[10], item.noReadCount);
            contentValues.put(columnNames[12], item.shortSendTime);
            contentValues.put(columnNames[13], item.flag);
        }
        return contentValues;
    }

    /**
     * Reads by fixed index, so the cursor must come from a query whose projection is columnNames.
     * It does not move the cursor, and it returns null only for a null or closed cursor.
     */
    private Entry toEntry(Cursor cursor) {
        Entry item = null;
        if (cursor != null && !cursor.isClosed()) {
            item = new Entry();
            item.autoId = cursor.getString(1);
            item.sendId = cursor.getString(2);
            item.sendNickName = cursor.getString(3);
            item.sendHeadImg = cursor.getString(4);
            item.recId = cursor.getString(5);
            item.recNickName = cursor.getString(6);
            item.recHeadImg = cursor.getString(7);
            item.content = cursor.getString(8);
            item.status = cursor.getInt(9);
            item.sendTime = cursor.getLong(11);
            item.noReadCount = cursor.getInt(10);
            item.shortSendTime = cursor.getString(12);
            item.flag = cursor.getInt(13);
        }
        return item;
    }

    /**
     * Does nothing for null or an already closed database. Unlike the data operations, it is not
     * synchronized. Close failures are logged at verbose level only.
     */
    public void closeDatabase(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            try {
                db.close();
            } catch (Exception e) {
                Logger.verbose(e);
            }
        }
    }

    /**
     * Does nothing for null. Close failures are logged at verbose level only.
     */
    public void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                Logger.verbose(e);
            }
        }
    }

}
